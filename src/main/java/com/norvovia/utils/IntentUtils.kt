/*
 * Holds a singleton set of screen-launch helpers and two longer flows. In the clipboard flow,
 * getClipboardData reads the first clipboard item and skips text that matches the last stored
 * value. It then hands the text to showH5TopicInDialog, which asks AppManager to recognise it and
 * shows H5TopicInDialog on the main thread. In the logout flow, logout clears push alias and tags,
 * unregisters the WeChat API, ends the user session and deletes the WeChat authorisation. Once
 * that deletion reports back, it wipes local data while keeping the audit flag, then runs
 * startGuidanceActivity before finishing every other activity. The remaining methods only build
 * intents and start activities.
 */
package com.norvovia.utils

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.account.UserSessionManager
import app.core.MainApplication
import app.cydalix.ActivityStack
import app.cydalix.AppCleaner
import app.cydalix.SpUtils
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.Logger
import app.cydalix.ToastUtils
import app.network.AppManager
import cn.jpush.android.api.JPushInterface
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.dialog.H5TopicInDialog
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.activity.PushSetActivity
import com.norvovia.ui.activity.QRCodeActivity
import com.norvovia.ui.activity.ScannerActivity
import com.norvovia.ui.activity.SoftwareSettingsActivity
import com.norvovia.ui.login.BindWxPhoneActivity
import com.norvovia.ui.login.GuidanceActivity
import com.norvovia.ui.login.LoginActivity
import com.norvovia.ui.web.AgentActivity
import com.norvovia.ui.web.H5TopicLiveActivity
import com.norvovia.ui.web.PrivacyPolicyActivity
import com.norvovia.uploadtool.LogUploadInfoUtils
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A singleton, so launchH5Topic is one value shared by every caller of showH5TopicInDialog.
 */
object IntentUtils {

    private val TAG = "IntentUtils"

    //读取剪切板内容，识别话题口令后弹出话题弹窗
    fun getClipboardData() {
        // Each call starts a new IO scope that no caller keeps a handle to, and the clipboard is
        // read only after the 500 ms delay below.
        CoroutineScope(Dispatchers.IO).launch {
            Logger.debug("=========判断剪切板===strCopy==1122121=")
            delay(500)
            // The clipboard service is looked up on the main dispatcher, and the reading itself
            // goes on in the IO coroutine.
            val clipManager = withContext(Dispatchers.Main) {
                MainApplication.appContext
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            }
// 剪贴板的内容是一个data对象
            val clipData = clipManager.primaryClip
            Logger.debug("==========判断剪切板====${clipData?.itemCount}")
            // Only the first clip item is looked at; a null clip gives a null item here.
            val item = clipData?.getItemAt(0)
            // When the text is null, toString yields the literal "null", which is why the check
            // below rejects that string. The trim drops spaces and control characters at both
            // ends.
            val strCopy = item?.text.toString().trim { it <= ' ' }
            if (strCopy.isNotEmpty() && strCopy != "null") {
                // If the text equals the last stored value, it returns early, so each distinct
                // clipboard string triggers at most one lookup.
                if (strCopy == SpUtils.h5TopicLive) {
                    return@launch
                }
                // The text is stored before any dialog attempt, so the same text will not trigger
                // again even if no dialog appears.
                SpUtils.setH5TopicLive(strCopy)
                try {
                    // If the top activity is finishing or destroyed, the code waits 1500 ms and
                    // tries exactly once more before giving up.
                    var context = ActivityStack.currentActivity()
                    if (context.isFinishing || context.isDestroyed) {
                        delay(1500)
                        context = ActivityStack.currentActivity()
                        if (context.isFinishing || context.isDestroyed) {
                            return@launch
                        }
                    }
                    // When the top activity is not a FragmentActivity, nothing is shown and
                    // nothing is logged.
                    if (context is FragmentActivity) {
                        Logger.debug("=========判断剪切板===strCopy===${strCopy}")
                        showH5TopicInDialog(
                            context.supportFragmentManager,
                            strCopy
                        )
                    }
                } catch (e: Exception) {
                    // Any exception from the activity lookup or the dialog call is only logged.
                    Logger.debug("======判断剪切板===${e}")
                }
            }
        }
    }

    /**
     * Returns true for h5Type 003 with a non-empty h5Path, or h5Type 002 with a non-empty
     * topicPath. For example, "?h5Type=002&topicPath=&topicPath=a" gives true because any one
     * value counts, while "?h5Type=003&topicPath=a" gives false.
     */
    fun isExternalOpenH5(uri: Uri?): Boolean {
        val h5Type = uri?.getQueryParameter("h5Type")
        //判断h5Type 是否是003
        return when {
            uri != null && h5Type == "003" && uri.getQueryParameters(
                "h5Path"
            ).any { it.isNotEmpty() } -> {
                true
            }
            uri != null && h5Type == "002" && uri.getQueryParameters(
                "topicPath"
            ).any { it.isNotEmpty() } -> {
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * 跳转 market[应用商店]
     * 如果没有安装在应用商店的，跳转到下载页面
     */
    fun jumpToAppMarket(context: Context, downloadUrl: String?) {
        try {
            // The market link uses this app's own package name. FLAG_ACTIVITY_NEW_TASK lets a
            // non-activity context start it.
            val marketUri = Uri.parse("market://details?id=" + MainApplication.appContext.packageName)
            val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(marketIntent)
        } catch (e: Exception) {
            // Any failure to open a store, such as no app handling market links, falls back to the
            // browser with downloadUrl.
            jumpToBrowserUpdate(context, downloadUrl)
        }
    }

    fun jumpToBrowserUpdate(context: Context, downloadUrl: String?) {
        try {
            // A null downloadUrl leaves the intent with no data. Anything startActivity throws
            // here ends in the toast.
            val uri = if (downloadUrl != null) {
                Uri.parse(downloadUrl)
            } else null
            val launchIntent = Intent(Intent.ACTION_VIEW, uri)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launchIntent)
        } catch (e: Exception) {
            ToastUtils.show("无法打开更新页面，请手动访问应用商店")
        }
    }

    /**
     * Push and WeChat registration and the session are cleared right away. Local data is wiped
     * only in the deauthorisation callback.
     */
    fun logout(mContext: Activity) {
        // 删除推送别名与标签
        JPushInterface.deleteAlias(mContext, 1)
        JPushInterface.cleanTags(MainApplication.appContext, 1)
        WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true).unregisterApp()
        UserSessionManager.logout()
        //解绑微信
        UMShareAPI.get(mContext)
            .deleteOauth(mContext, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
                override fun onStart(platform: SHARE_MEDIA?) {
                }

                override fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?) {
                    Logger.debug("===========退出登录===onComplete=====")
                    // The audit flag is read before clearSession and written back after, so it
                    // survives logout. Protocol acceptance is also set again.
                    val auditVersion: Boolean = SpUtils.isAuditVersion()
                    LiveRoomNotificationUtils.refreshStates()
                    AppCleaner.clear(mContext)
                    SpUtils.clearSession(mContext)
                    SpUtils.setAuditVersion(auditVersion)
                    SpUtils.acceptProtocol()
                    // startGuidanceActivity suspends until the login refresh finishes and
                    // GuidanceActivity has been started, so the other activities are finished only
                    // after it exists.
                    CoroutineScope(Dispatchers.Main).launch {
                        IntentUtils.startGuidanceActivity(mContext)
                        ActivityStack.finishAllExcept(GuidanceActivity::class.java)
                    }
                }

                override fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?) {
                    Logger.debug("===========退出登录====onError====")
                    // Same cleanup as onComplete, so a failed deauthorisation still logs the user
                    // out locally.
                    val auditVersion: Boolean = SpUtils.isAuditVersion()
                    LiveRoomNotificationUtils.refreshStates()
                    AppCleaner.clear(mContext)
                    SpUtils.clearSession(mContext)
                    SpUtils.setAuditVersion(auditVersion)
                    SpUtils.acceptProtocol()
                    CoroutineScope(Dispatchers.Main).launch {

                        startGuidanceActivity(mContext)

                        ActivityStack.finishAllExcept(GuidanceActivity::class.java)
                    }
                }

                override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                }

            })
    }

    /**
     * Holds the Job of the latest topic lookup. A new call cancels it, so only the most recent
     * lookup goes on to show a dialog.
     */
    var launchH5Topic: CoroutineContext? = null

    fun showH5TopicInDialog(supportFragmentManager: FragmentManager, topicUrl: String?) {
        Logger.debug("=======打开话题弹窗==111=${topicUrl}")
        // Null or empty topic text does nothing.
        if (!topicUrl.isNullOrEmpty()) {
            Logger.debug("=======打开话题弹窗===${topicUrl}")
            Logger.debug("=======打开话题弹窗=555==${topicUrl}")
            launchH5Topic?.cancel()
            launchH5Topic = CoroutineScope(Dispatchers.IO).launch {
                Logger.debug("=======打开话题弹窗==topicUrl=${topicUrl}")

                val params = HashMap<String, String>()
                params["url"] = topicUrl
                // The request carries the text as "url" and the stored encrypted id as
                // "cookieVal".
                params["cookieVal"] = SpUtils.getEncryId()

                // In the audit build, text containing "147876" is swapped for a fixed string and
                // flagged with isDemo=1.
                if (SpUtils.isAuditVersion()) {
                    if (topicUrl.contains("147876")) {
                        params["url"] =
                            "1478768880 >I<4s\$Te7WUSktM5@deX 【优选家，您身边的贴心生活管家】开播了！复制文案到【优选家】app打开观看"
                        params["isDemo"] = "1"
                    }
                }
                val baseResponse = AppManager.fetchRecognizedTopic(params)
                // Nothing happens unless the response succeeds with a non-null bean.
                if (baseResponse.isSuccess) {
                    val bean: HistoryTopicBean? = baseResponse.dataObj
                    if (bean != null) {
                        // With a non-empty url, the dialog needs a logged-in user. Otherwise the
                        // liveUrl branch below shows it with showSafe whether or not the user is
                        // logged in.
                        if (!bean.url.isNullOrEmpty()) {
                            Logger.info(
                                TAG,
                                "&event=getCommandRecognize&url=${bean.url}&Recognize=${topicUrl}"
                            )
                            // The same event string that goes to the local log is uploaded with
                            // code 7007.
                            LogUploadInfoUtils.uploadInfo(
                                7007,
                                "0",
                                0,
                                "&event=getCommandRecognize&url=${bean.url}&Recognize=${topicUrl}"
                            )
                            // A logged-out user gets no dialog; the text is saved as the topic
                            // login path instead.
                            if (SpUtils.isLoggedIn()) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    H5TopicInDialog.newInstance(bean, topicUrl)
                                        .show(supportFragmentManager, "H5TopicInDialog")
                                }
                            } else {
                                SpUtils.saveTopicLoginPath(topicUrl)
                            }
                        } else {
                            // Only the local log is skipped when liveUrl is null; the upload still
                            // runs, with "null" in the string.
                            bean.liveUrl?.let {
                                Logger.info(
                                    TAG,
                                    "&event=getCommandRecognize&url=${it}&Recognize=${topicUrl}"
                                )
                            }
                            LogUploadInfoUtils.uploadInfo(
                                7007,
                                "0",
                                0,
                                "&event=getCommandRecognize&url=${bean.liveUrl}&Recognize=${topicUrl}"
                            )
                            CoroutineScope(Dispatchers.Main).launch {
                                H5TopicInDialog.newInstance(bean, topicUrl).showSafe(
                                    supportFragmentManager,
                                    "H5TopicInDialog"
                                )
                            }
                        }
                    }
                }

            }
        }
    }

    fun startQRCodeScan(context: Context): Intent {
        // Only returns the intent, picking QRCodeActivity or ScannerActivity from the
        // mOpenCVQRCode config value; the caller must start it.
        return if (ConfigUtils.mOpenCVQRCode.value) {
            Intent(context, QRCodeActivity::class.java)
        } else {
            Intent(context, ScannerActivity::class.java)
        }
    }

    /**
     * Resumes with the result of refreshNewLoginApi, but only after GuidanceActivity has been
     * started.
     */
    suspend fun startGuidanceActivity(context: Context) = suspendCoroutine<Boolean> {
        CoroutineScope(Dispatchers.Main).launch {
            val success = LoginUtils.refreshNewLoginApi()
            if (SpUtils.isAuditVersion()) {
                // The new-version check runs only in the audit build, and runCatching drops any
                // error it throws.
                runCatching {
                    VersionUpdateUtils.checkHasNewVersion()
                }
            }
            context.startActivity(Intent(context, GuidanceActivity::class.java))
            it.resume(success)
        }
    }

    //打开H5页面
    fun startAgentActivity(context: Activity, url: String, shareCode: String?) {
        AgentActivity.start(
            context,
            url,
            shareCode,
            true
        )
    }

    //H5话题详情页
    fun startH5TopicLiveActivity(context: Activity, url: String) {
        H5TopicLiveActivity.start(
            context,
            url,
            true
        )
    }

    //打开首页
    fun startHomeActivity(context: Context) {
        context.startActivity(Intent(context, HomeActivity::class.java))
    }

    //账号析构后 将要重新开启的全新的Task
    fun startHomeActivityByAccountChanged(context: Context) {
        //主页
        val intent = Intent(context, HomeActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes every existing activity from the task, leaving
        // HomeActivity as the only one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent)
    }

    //打开登录页
    fun startLoginActivity(context: Context, hideBackBtn: Boolean = false) {
        val intent = Intent(context, LoginActivity::class.java)
        // Passes hideBackBtn under "key_hide_back_btn"; it defaults to false.
        intent.putExtra("key_hide_back_btn", hideBackBtn)
        context.startActivity(intent)
    }

    //打开app隐私政策
    fun startPrivacyPolicyActivity(mContext: Context, url: String) {
        PrivacyPolicyActivity.start(
            mContext,
            url,
            false
        )
    }

    //末绑定手机号
    fun startBindWxPhoneActivity(
        mContext: Context,
        mLoginInfoEntity: LoginInfoEntity,
        loginType: Int
    ) {
        // The login type goes under "type" and the login entity under "loginInfoEntity"; the
        // receiving screen has to read these same keys.
        val intent = Intent(
            mContext,
            BindWxPhoneActivity::class.java
        ).apply {
            putExtra("type", loginType)
            putExtra("loginInfoEntity", mLoginInfoEntity)
        }
        mContext.startActivity(intent)
    }

    //设置应用通知
    fun startPushSetActivity(
        mContext: Context
    ) {
        // The intent is built with the application context but started from mContext.
        mContext.startActivity(
            Intent(
                MainApplication.appContext,
                PushSetActivity::class.java
            )
        )
    }


    fun startSoftwareSettingsActivity(
        mContext: Context
    ) {
        // Starts the settings screen from the given context with no extras or flags.
        mContext.startActivity(
            Intent(
                mContext,
                SoftwareSettingsActivity::class.java
            )
        )
    }

}
