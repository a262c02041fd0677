/*
 * Drives the home screen's network work. Each load or check method launches a coroutine in
 * viewModelScope, builds a HashMap of request parameters and calls one AppManager fetch. The
 * parameters are usually the vz_encryid cookie, the zbid returned by
 * LiveRoomNotificationUtils.readFirstZbid() and an isDemo flag on audit builds. Results are
 * emitted to one of the shared flows for the UI, stored through SpUtils or
 * LiveRoomNotificationUtils, or shown as a toast. Some methods feed others:
 * checkBroadcastReminderSwitch leads to loadMsgSetting, which may call saveMsgSetting, and
 * loadLastViewedZbid passes a zbid to checkAppMallOpen, which stores the zbid that later requests
 * read back.
 */
package com.norvovia.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.LiveSubscribeBean
import com.vellevik.lib_base.bean.MsgSettingBean
import com.norvovia.bean.ApplyWindowInsetsBean
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.dialog.PushDialog
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.JPushNotificationUtils
import app.cydalix.ActivityStack
import app.cydalix.CookieUtils
import app.cydalix.JsonUtils
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.Logger
import app.cydalix.SpUtils
import app.cydalix.ToastUtils
import app.core.MainApplication
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.network.AppManager

class HomeViewModel : BaseViewModel() {
    var isLoaded = false
    var isRefreshing = false
    private val logTag = "HomeViewModel"

    //首页 购物云小店的key
    var mallKey: String = "mall"
    /**
     * This is only a default, because init replaces it with "TbsWe" when SpUtils.isWebTbs() is
     * true.
     */
    var weType: String = "we"
    /**
     * This is only a default, because init replaces it with "TbsShop" when SpUtils.isWebTbs() is
     * true.
     */
    var shopType: String = "Shop"
    val homeKey: String = "home"//首页
    var review1Key: String = "review1"
    var review2Key: String = "review2"
    val msgKey: String = "MSG"//消息
    val contactKey: String = "Contact"//客服

    //TBS底部导航入口分类 id
    val tbsShopKey: String = "TbsShop"//TbsWeb版本 当前web页面
    val tbsWeKey: String = "TbsWe"//TbsWe版本
    //APP和aPCK共同存在时 APP底部分类
    val shopFallbackKey: String = "Shop"
    val weKey: String = "we"
    val shortVideoKey = "ShortVideo"

    // State
    var liveUrlCache: String? = ""
    var zbIdCache: String? = ""

    // Flows
    val broadcastSwitchFlow by lazy { MutableSharedFlow<Boolean>() }
    val domainFlow by lazy { MutableSharedFlow<String>() }
    val viewingHistoryFlow by lazy { MutableSharedFlow<List<HistoryTopicBean>?>() }
    val topicByVouchFlow by lazy { MutableSharedFlow<List<HistoryTopicBean>?>() }
    val errorFlow by lazy { MutableSharedFlow<String>() }
    val topicInfoFlow by lazy { MutableSharedFlow<HistoryTopicBean>() }
    val applyWindowInsetsFlow by lazy { MutableSharedFlow<ApplyWindowInsetsBean>() }
    val shopStateFlow by lazy { MutableStateFlow<String?>(shopType) }

    var isFirstLoad = true

    /** 店铺页是否在前台等待直播间地址（onResume 到 onPause 之间） */
    var pendingLiveUrl = false
    /**
     * Equals 24 × 60 × 60 × 1000 ms.
     */
    val oneDayMillis: Long = 86400000L

    /**
     * Property initializers above run first, then this block picks between the TBS and non-TBS key
     * variants from the same SpUtils.isWebTbs() check.
     */
    init {
        shopType = if (SpUtils.isWebTbs()) "TbsShop" else "Shop"
        weType = if (SpUtils.isWebTbs()) "TbsWe" else "we"
        shopStateFlow.value = if (SpUtils.isWebTbs()) "TbsShop" else "Shop"
    }

    /**
     * 获取 消息设置
     */
    fun loadMsgSetting() {
        // The message-setting result decides whether broadcastSwitchFlow emits true, which the UI
        // treats as the signal for the reminder-switch prompt. The result is cached in SpUtils
        // before any branch runs.
        viewModelScope.launch {
            val options = HashMap<String, String>().apply {
                put("appid", "YOUR_APP_ID")
            }
            val bean = AppManager.fetchMsgSetting(options)
            hideLoading()
            if (bean.isSuccess) {
                val data = bean.data
                if (data != null) {
                    SpUtils.saveMsgSetting(data)
                    // A live-stream alert value that is "0" or null counts as disabled, so the
                    // prompt is requested at once and the rest of the subscription logic is
                    // skipped.
                    if (data.liveStreamAlertEnable == "0" || data.liveStreamAlertEnable == null) {
                        broadcastSwitchFlow.emit(true)
                        return@launch
                    }
                    //刚在直播间订阅了直播
                    var isAppSubscribeFlag = false
                    // This branch runs only when the subscription list is non-null and has at
                    // least one entry.
                    if (data.liveSubscribe?.isNotEmpty() == true) {
                        //检查当前直播间在整个订阅列表中
                        //当前直播间有订阅了，就继续执行
                        // 当前直播间没有订阅，再去修改tag
                        val firstZbId = LiveRoomNotificationUtils.readFirstZbid()
                        // The flag becomes true only if some entry has zbId equal to the last
                        // opened room and subscribeFlag "1". Duplicate entries cannot unset it.
                        // When readFirstZbid() returns null the flag stays false, so the prompt is
                        // shown.
                        if (firstZbId != null) {
                            data.liveSubscribe?.forEach {
                                if (it.zbId == firstZbId) {
                                    if (it.subscribeFlag == "1") {
                                        //当前直播间订阅标记存在
                                        isAppSubscribeFlag = true
                                    }
                                }
                            }
                        }
                        // This call runs whether or not the current room was found to be
                        // subscribed.
                        JPushNotificationUtils.setTags(false)
                        //当前直播间的推送开关
                        if (isAppSubscribeFlag) {
                            //订阅要去检查系统开关
                            if (!JPushNotificationUtils.isChannelEnabled()) {
                                // A subscribed room still gets the prompt when the JPush
                                // notification channel is disabled in system settings.
                                broadcastSwitchFlow.emit(true)
                            }
                        } else {
                            //没有订阅 就去开关弹窗
                            broadcastSwitchFlow.emit(true)
                        }
                    } else {
                        //兼容 旧版本的 推送
                        Logger.logMessage("==========兼容晨光旧数据=======")
                        // For an empty or missing subscription list, the last opened zbid is moved
                        // into the new format. It becomes a JPush tag and a subscription entry,
                        // and saveMsgSetting sends the changed bean back to the server. With no
                        // stored zbid, nothing is emitted or saved.
                        val firstZbid: String? = LiveRoomNotificationUtils.readFirstZbid()
                        if (firstZbid != null) {
                            //设置 极光的tag
                            val tagSet: MutableSet<String> = HashSet()
                            tagSet.add(firstZbid)
                            // This uses the JPush setTags(context, sequence, tags) form with
                            // sequence 1. The tag set replaces the device's tags with just this
                            // zbid.
                            JPushInterface.setTags(MainApplication.appContext, 1, tagSet)
                            //保存到 服务器
                            if (data.liveSubscribe == null) {
                                // The list is created first when null, so the add below has a
                                // target.
                                data.liveSubscribe = mutableListOf()
                            }
                            data.liveSubscribe?.add(LiveSubscribeBean("1", firstZbid))
                            saveMsgSetting(data)
                        }
                    }

                } else {
                    // A successful response without data is handled the same as a disabled alert:
                    // the prompt is requested.
                    broadcastSwitchFlow.emit(true)
                }
            } else {
                // On failure a toast appears only when the server sent a message, and no flow
                // emits.
                bean.msg?.let { ToastUtils.showToast(it) }
            }
        }
    }


    /**
     * 加载 Vouch数据
     *
     * @param pageIndex 页码
     * @param pageSize  页大小
     */
    fun loadTopicByVouch(pageIndex: Int, pageSize: Int) {
        // The loading indicator is shown and hidden only for page 1, so loading later pages does
        // not block the list.
        if (pageIndex == 1) showLoading()
        viewModelScope.launch {
            val options = HashMap<String, String>().apply {
                put("pageindex", pageIndex.toString())
                put("pagesize", pageSize.toString())
                // When the cookie is missing, an empty cookieVal is sent.
                put("cookieVal", CookieUtils.getString("vz_encryid", ""))
                val firstZbId = LiveRoomNotificationUtils.readFirstZbid()
                firstZbId?.let { put("zbid", it) }
                if (SpUtils.isAuditVersion()) {
                    put("isDemo", "1")
                }
            }

            val bean = AppManager.fetchRecommendTopics(options)
            if (pageIndex == 1) hideLoading()
            if (bean.isSuccess) {
                val historyTopicBeans = bean.dataObj
                // A null payload is turned into an empty list, so collectors always receive a list
                // on success.
                historyTopicBeans?.let { topicByVouchFlow.emit(it) } ?: topicByVouchFlow.emit(
                    emptyList()
                )
            } else {
                // The fallback text goes to errorFlow, but showMessage receives the raw and
                // possibly null msg.
                errorFlow.emit(bean.msg ?: "接口异常")
                ToastUtils.showMessage(bean.msg)
            }
        }
    }


    /**
     * 获取直播话题信息
     *
     * @param url  话题 URL
     * @param type 命令类型
     */
    fun loadTopicInfoByLiveUrl(url: String, type: Int) {
        // The URL is resolved to a topic, and for type 2 the live room is opened and remembered.
        showLoading()
        viewModelScope.launch {
            val options = HashMap<String, String>().apply {
                put("url", url)
                // 审核版本用演示口令替换
                if (SpUtils.isAuditVersion()) {
                    if (url.contains("147876")) {
                        put(
                            "url",
                            "1478768880 >I<4s\$Te7WUSktM5@deX 【示例坊，您身边的贴心生活管家】开播了！复制文案到【示例坊】app打开观看"
                        )
                        put("isDemo", "1")
                    }
                }
            }
            val bean = AppManager.fetchRecognizedTopic(options)
            hideLoading()
            if (bean.isSuccess) {
                val topicInfoBean = bean.dataObj
                if (topicInfoBean != null) {
                    // Only type 2 acts on a successful result, so other types end silently after
                    // loading hides.
                    if (type == 2) {
                        val lUrl = topicInfoBean.liveUrl
                        if (lUrl != null) {
                            IntentUtils.startH5TopicLiveActivity(
                                ActivityStack.currentActivity(),
                                lUrl
                            )
                            // The zbid is saved only after the live page was started, so a
                            // response without liveUrl leaves the stored room unchanged.
                            val zbId = topicInfoBean.zbId
                            if (zbId != null) {
                                //记录上次打开的直播间
                                LiveRoomNotificationUtils.saveFirstZbid(zbId)
                            }
                        }
                    }
                } else {
                    ToastUtils.showToast("接口异常")
                }
            } else {
                val msg = bean.msg
                if (msg != null) {
                    ToastUtils.showToast(msg)
                } else {
                    ToastUtils.showToast("接口异常")
                }
            }
        }
    }


    /**
     * One viewing-history record is fetched and its zbid is passed to checkAppMallOpen. "0" is
     * used for an empty list, a null zbId or a failed call. A successful call with a null list
     * calls nothing.
     */
    fun loadLastViewedZbid() {
        showLoading()
        viewModelScope.launch {

            val options = HashMap<String, String>().apply {
                put("pageindex", "1")
                put("pagesize", "1")
                put("cookieVal", CookieUtils.getString("vz_encryid", ""))
            }

            val bean = AppManager.fetchViewingHistory(options)
            hideLoading()
            if (bean.isSuccess) {
                val data = bean.dataObj
                if (data != null) {
                    if (data.isEmpty()) {
                        // checkAppMallOpen shows its own loading indicator right after this one is
                        // hidden.
                        checkAppMallOpen("0")
                    } else {
                        checkAppMallOpen(data[0].zbId ?: "0")
                    }
                }
            } else {
                checkAppMallOpen("0")
            }
        }
    }

    /**
     * 加载观看历史记录主题
     *
     * @param pageIndex 页码
     * @param pageSize  页大小
     */
    fun loadTopicViewingHistory(pageIndex: Int, pageSize: Int) {
        // This mirrors loadTopicByVouch, except that it sends no zbid and emits to
        // viewingHistoryFlow.
        if (pageIndex == 1) showLoading()

        viewModelScope.launch {
            val options = HashMap<String, String>().apply {
                put("pageindex", pageIndex.toString())
                put("pagesize", pageSize.toString())
                put("cookieVal", CookieUtils.getString("vz_encryid", ""))
                if (SpUtils.isAuditVersion()) {
                    put("isDemo", "1")
                }
            }
            val bean = AppManager.fetchViewingHistory(options)
            if (pageIndex == 1) hideLoading()

            if (bean.isSuccess) {
                val historyTopicBeans = bean.dataObj
                // A null payload becomes an empty list, so each successful call emits exactly one
                // list.
                if (historyTopicBeans != null) {
                    viewingHistoryFlow.emit(historyTopicBeans)
                } else {
                    viewingHistoryFlow.emit(emptyList())
                }
            } else {
                errorFlow.emit(bean.msg ?: "接口异常")
                ToastUtils.showMessage(bean.msg)
            }
        }
    }

    /**
     * 检测是否开启云橱窗
     *
     * @param zbid 直播间id
     */
    fun checkAppMallOpen(zbid: String) {
        // The shop-switch state for a room is fetched and stored, and its id becomes the
        // remembered zbid that other requests send.
        showLoading()

        viewModelScope.launch {
            val options = HashMap<String, String>().apply {
                // Audit builds ignore the argument and always ask about room "0" with the demo
                // flag.
                if (SpUtils.isAuditVersion()) {
                    put("zbid", "0")
                    put("isDemo", "1")
                } else {
                    put("zbid", zbid)
                }
            }

            val bean = AppManager.fetchShopSwitch(options)
            hideLoading()

            if (bean.isSuccess) {
                val shopSwitchBean = bean.dataObj
                if (shopSwitchBean != null) {
                    // The bean is added to the shop list before it is stored as the current shop
                    // switch.
                    LiveRoomNotificationUtils.addShopToLiveList(shopSwitchBean)
                    if (SpUtils.isAuditVersion()) {
                        val key = ""
                        if (key.isNotEmpty()) {
                            shopSwitchBean.mallUrl = key
                            LiveRoomNotificationUtils.saveShopSwitch(shopSwitchBean)
                        } else {
                            LiveRoomNotificationUtils.saveShopSwitch(shopSwitchBean)
                        }
                    } else {
                        LiveRoomNotificationUtils.saveShopSwitch(shopSwitchBean)
                    }
                    // The returned id replaces the last opened zbid that readFirstZbid() gives
                    // later requests. A null id keeps the old value and shows the generic error
                    // toast.
                    shopSwitchBean.id?.let { LiveRoomNotificationUtils.saveFirstZbid(it) }
                        ?: ToastUtils.showToast("接口异常")
                } else {
                    ToastUtils.showToast("接口异常")
                }
            } else {
                val msg = bean.msg
                if (msg != null) {
                    ToastUtils.showToast(msg)
                } else {
                    ToastUtils.showToast("接口异常")
                }
            }
        }
    }


    /**
     * 检查当前直播间是否有直播购物权限
     */
    fun checkCydaLixPermission() {
        // The result is stored as the H5 full-screen flag and nothing is emitted.
        showLoading()
        viewModelScope.launch {
            val options = HashMap<String, String>().apply {
                put("cookieVal", CookieUtils.getString("vz_encryid", ""))
            }
            val bean = AppManager.fetchLiveFullScreen(options)
            hideLoading()
            if (bean.isSuccess) {
                // Comparing with true maps a null payload to false, the same as a failed call.
                SpUtils.setH5FullScreen(bean.dataObj == true)
            } else {
                SpUtils.setH5FullScreen(false)
            }
        }
    }


    /**
     * The message setting is sent to the server, and the server's copy is cached locally before
     * JPush tags are refreshed.
     */
    fun saveMsgSetting(bean: MsgSettingBean?) {
        showLoading()
        viewModelScope.launch {
            // The appid is written onto the bean before it is serialized. A null bean skips this
            // and is passed to toJson as is.
            bean?.appid = "YOUR_APP_ID"
            val json = JsonUtils.toJson(bean)
            Logger.logMessage("=======json====$json")
            val res = AppManager.saveMsgSetting(json)
            hideLoading()
            if (res.isSuccess) {
                val data = res.data
                if (data != null) {
                    SpUtils.saveMsgSetting(data)
                    // This is the no-argument setTags form, unlike setTags(false) in
                    // loadMsgSetting.
                    JPushNotificationUtils.setTags()
                }
            } else {
                res.msg?.let { ToastUtils.showToast(it) }
            }
        }
    }


    /**
     * The message-setting check runs only when the server reports the broadcast reminder switch
     * for the last opened room as on.
     */
    fun checkBroadcastReminderSwitch() {
        viewModelScope.launch {
            val options = HashMap<String, String>().apply {
                val firstZbId = LiveRoomNotificationUtils.readFirstZbid()
                firstZbId?.let { put("zbid", it) }
            }

            val bean = AppManager.fetchBroadcastSwitch(options)
            hideLoading()
            if (bean.isSuccess) {
                val broadcastReminderSwitchBean = bean.dataBean
                // The comparison with true treats a null switch value as off, so loadMsgSetting is
                // not called.
                if (broadcastReminderSwitchBean != null && broadcastReminderSwitchBean.appBroadcastReminderSwitch == true) {
                    loadMsgSetting()
                }
            } else {
                bean.msg?.let { ToastUtils.showToast(it) }
            }
        }
    }

    /**
     * The API domain is fetched for the last opened room. The parameter key is spelled zbId here,
     * unlike zbid in the other requests.
     */
    fun loadDomain() {
        showLoading()

        viewModelScope.launch {

            val options = HashMap<String, String>().apply {
                val zbid = LiveRoomNotificationUtils.readFirstZbid()
                zbid?.let { put("zbId", it) }
            }

            val bean = AppManager.fetchDomain(options)
            hideLoading()

            // Every outcome emits exactly one domain: the new one, saved before emitting, or the
            // cached SpUtils.domainUrl when the payload is null or the call fails.
            if (bean.isSuccess) {
                val domain = bean.dataObj
                if (domain != null) {
                    //保存
                    SpUtils.setDomainUrl(domain)
                    domainFlow.emit(domain)
                } else {
                    domainFlow.emit(SpUtils.domainUrl)
                }
            } else {
                domainFlow.emit(SpUtils.domainUrl)
                ToastUtils.showMessage(bean.msg)
            }
        }
    }


    /**
     * A pasted command or URL is recognized. Unlike loadTopicInfoByLiveUrl, the cookie comes from
     * SpUtils.getEncryId() and no zbid is saved.
     */
    fun loadCommandRecognize(url: String, type: Int) {
        showLoading()
        viewModelScope.launch {

            val options = HashMap<String, String>().apply {
                put("url", url)
                put("cookieVal", SpUtils.getEncryId())
                // 审核版本用演示口令替换
                if (SpUtils.isAuditVersion()) {
                    if (url.contains("147876")) {
                        put(
                            "url",
                            "1478768880 >I<4s\$Te7WUSktM5@deX 【示例坊，您身边的贴心生活管家】开播了！复制文案到【示例坊】app打开观看"
                        )
                        put("isDemo", "1")
                    }
                }
            }

            val bean = AppManager.fetchRecognizedTopic(options)
            hideLoading()

            if (bean.isSuccess) {
                val topicInfoBean = bean.dataObj
                if (topicInfoBean != null) {
                    // When the response has a non-empty url, the event is logged and uploaded and
                    // the topic goes to topicInfoFlow for the UI to handle. The type is not
                    // checked on this path.
                    if (!topicInfoBean.url.isNullOrEmpty()) {
                        Logger.logWithTag(
                            logTag,
                            "&event=getCommandRecognize&url=" + topicInfoBean.url + "&Recognize=" + url
                        )
                        LogUploadInfoUtils.uploadInfo(
                            7007,
                            "0",
                            0,
                            "&event=getCommandRecognize&url=" + topicInfoBean.url + "&Recognize=" + url
                        )
                        topicInfoFlow.emit(topicInfoBean)
                    } else {
                        // Without a url, only type 2 with a liveUrl logs the event and opens the
                        // live room directly. Any other combination does nothing.
                        if (type == 2) {
                            val lUrl = topicInfoBean.liveUrl
                            if (lUrl != null) {
                                Logger.logWithTag(
                                    logTag,
                                    "&event=getCommandRecognize&url=$lUrl&Recognize=$url"
                                )
                                LogUploadInfoUtils.uploadInfo(
                                    7007,
                                    "0",
                                    0,
                                    "&event=getCommandRecognize&url=$lUrl&Recognize=$url"
                                )
                                IntentUtils.startH5TopicLiveActivity(
                                    ActivityStack.currentActivity(),
                                    lUrl
                                )
                            }
                        }
                    }
                } else {
                    ToastUtils.showToast("接口异常")
                }
            } else {
                val msg = bean.msg
                if (msg != null) {
                    ToastUtils.showToast(msg)
                } else {
                    ToastUtils.showToast("接口异常")
                }
            }
        }
    }


    /**
     * The push-setting dialog is shown, and its answer is routed either to the system notification
     * settings or to saveMsgSetting.
     */
    fun showPushDialog(activity: FragmentActivity) {
        PushDialog.newInstance(object : PushDialog.PushDialogListener {
            /**
             * 处理弹窗的返回结果
             * @param bean
             * @param isOpen 是否开启
             */
            override fun onDialogResult(bean: MsgSettingBean?, isOpen: Boolean) {
                //弹窗消失后 检查一下极光安卓推送渠道状态
                if (JPushInterface.isPushStopped(MainApplication.appContext)) {
                    // When JPush reports push as stopped, it is resumed at once and again 500 ms
                    // later. The delayed call is cancelled if the ViewModel is cleared first.
                    JPushInterface.resumePush(MainApplication.appContext)
                    viewModelScope.launch {
                        delay(500)
                        JPushInterface.resumePush(MainApplication.appContext)
                    }
                }
                // When the user declines, the system channel settings open only if the channel is
                // currently disabled. When the user accepts, the bean returned by the dialog is
                // saved.
                if (!isOpen) {
                    //该版本的系统开关
                    if (!JPushNotificationUtils.isChannelEnabled()) {
                        //打开系统通知允许
                        JPushNotificationUtils.openNewMsgSystemNotification(
                            activity,
                            JPushNotificationUtils.getJPushChannelId()
                        )
                    }
                } else {
                    saveMsgSetting(bean)
                }
            }
        }).show(activity.supportFragmentManager, "PushDialog")
    }

}
