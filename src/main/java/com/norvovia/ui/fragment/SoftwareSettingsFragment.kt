/*
 * Builds the software settings screen. initData fills in the version, the filing number, the cache
 * size and the two web switches from stored values, and hides rows based on the audit flag.
 * setupListeners wires each row to a confirm dialog, an activity or a stored preference. Both
 * switch listeners return early unless the switch is pressed, so setting isChecked in initData
 * never stores a value or triggers a refresh. Each web switch writes its flag to SpUtils before
 * LiveRoomNotificationUtils is told to refresh.
 */
package com.norvovia.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import app.core.MainApplication
import app.dialog.DialogUtils
import app.cydalix.CacheUtils
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.SpUtils
import com.vellevik.lib_base.base.BaseFragment
import com.norvovia.R
import com.norvovia.databinding.FragmentSoftwareSettingsBinding
import com.norvovia.dialog.TeenagerPasswordInputDialog
import com.norvovia.utils.InitResourcesUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.VersionUpdateUtils
import com.norvovia.viewmodel.SoftwareSettingsViewModel
import ext.showIf
/**
 * 软件设置
 */
class SoftwareSettingsFragment : BaseFragment<SoftwareSettingsViewModel, FragmentSoftwareSettingsBinding>() {
    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentSoftwareSettingsBinding {
        return FragmentSoftwareSettingsBinding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<SoftwareSettingsViewModel> {
        return SoftwareSettingsViewModel::class.java
    }

    /**
     * Switch states can be assigned here safely because the listeners ignore changes that do not
     * come from a press.
     */
    override fun initData() {
        //版本号
        getBinding().tvVersionName.setText(VersionUpdateUtils.getCurrentVersionName())
        //备案号
        getBinding().tvIcp.setText("鄂ICP备0000000000号-0A")

        // 缓存大小
        getBinding().tvCacheSize.setText(CacheUtils.getCacheSize(requireActivity()))

        // 是否debug开关
        getBinding().switchDebugWeb.isChecked = SpUtils.isDebugWebLastTime()

        // 是否使用TBS内核
        getBinding().switchWebTbs.isChecked = SpUtils.isWebTbs()

        // layoutOptional is always hidden here.
        getBinding().layoutOptional.showIf(false)

        // 审核版本不显示
        getBinding().layoutNonAudit.showIf(!SpUtils.isAuditVersion())
        // 分级
        getBinding().layoutTeenagerMode.showIf(!"".contains(InitResourcesUtils.getUMChannelName()))
        //版本更新
        getBinding().layoutVersionUpdate.showIf(!SpUtils.isAuditVersion())
    }

    override fun setupListeners() {
        // 返回按钮
        getBinding().ivBack.setOnClickListener {
            // Back finishes the host activity; it does not pop this fragment.
            requireActivity().finish()
        }

        // 清理缓存
        getBinding().layoutClearCache.setOnClickListener {
            // The cache is cleared only on confirm. The size label is then recomputed so it shows
            // what is left after clearing. Cancel does nothing.
            DialogUtils.showConfirmDialog(requireActivity(), "提示", "是否清空缓存？", "确定", "取消",
                checkoutConfirmBgColor = R.color.checkout_confirm_bg_color,
                checkoutCancelBgColor = R.color.checkout_cancel_bg_color,
                onConfirm = {
                    // 清理缓存
                    CacheUtils.clearCacheData(requireActivity())
                    // 缓存大小
                    getBinding().tvCacheSize.setText(CacheUtils.getCacheSize(requireActivity()))
                }, onCancel = {

                })
        }

        // 应用评分
        getBinding().layoutRateApp.setOnClickListener {
            // The market URI carries this app's package name, read from the application context.
            val uri = Uri.parse("market://details?id=" + MainApplication.appContext.packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If no installed app handles the market scheme, the exception is caught and the tap
            // has no effect.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // no app market on this device
            }
        }

        // 用户协议
        getBinding().layoutUserAgreement.setOnClickListener {
            // The agreement page opens in the same activity as the privacy policy; only the type
            // query parameter differs from the privacy row.
            IntentUtils.startPrivacyPolicyActivity(requireActivity(), "https://app.example/live/page/protocol?id=com.example.player&type=userAgreement")
        }

        // 隐私协议
        getBinding().layoutPrivacyPolicy.setOnClickListener {
            IntentUtils.startPrivacyPolicyActivity(requireActivity(), "https://app.example/live/page/protocol?id=com.example.player&type=privacyAgreement")
        }

        // 注销
        getBinding().layoutCancelAccount.setOnClickListener {

            // Confirming runs the same IntentUtils.logout call as the logout row below. Cancelling
            // closes the dialog and does nothing else.
            DialogUtils.showConfirmDialog(
                requireActivity(),
                "提示",
                "确定注销该账号？",
                "确定",
                "取消",
                checkoutConfirmBgColor = R.color.checkout_confirm_bg_color,
                checkoutCancelBgColor = R.color.checkout_cancel_bg_color,
                onConfirm = {
                    IntentUtils.logout(requireActivity())
                }, onCancel = { })
        }

        // 退出登录
        getBinding().layoutLogout.setOnClickListener {
            DialogUtils.showConfirmDialog(
                requireActivity(),
                "提示",
                "您确定要退出登录？",
                "确定",
                "取消",
                checkoutConfirmBgColor = R.color.checkout_confirm_bg_color,
                checkoutCancelBgColor = R.color.checkout_cancel_bg_color,
                onConfirm = {
                    IntentUtils.logout(requireActivity())
                }, onCancel = { })
        }

        // 备案号
        getBinding().tvIcp.setOnClickListener {
            // The filing number text also works as a link and opens the registration site in the
            // same web activity.
            IntentUtils.startPrivacyPolicyActivity(requireActivity(), "https://beian.miit.gov.cn")
        }

        // 分级
        getBinding().llPush.setOnClickListener(::openPushSettings)

        getBinding().layoutTeenagerMode.setOnClickListener {
            // Each tap shows a new dialog instance on the activity's fragment manager under a
            // fixed tag.
            TeenagerPasswordInputDialog().show(requireActivity().supportFragmentManager, "TeenagerPasswordInputDialog")
        }

        // 版本更新
        getBinding().layoutVersionUpdate.setOnClickListener {
            // The version check receives this fragment's lifecycleScope.
            VersionUpdateUtils.checkHasNewVersion(lifecycleScope, true)
        }
        // 是否开启debugweb调试模式
        getBinding().switchDebugWeb.setOnCheckedChangeListener { button, isChecked ->
            // 必须是用户主动操作（非代码触发）
            if (!button.isPressed) return@setOnCheckedChangeListener

            // The flag is stored before refreshDebugWebLastTime is called, and initData reads it
            // back the next time the switch is shown.
            SpUtils.setDebugWebLastTime(isChecked)
            LiveRoomNotificationUtils.refreshDebugWebLastTime()
        }

        // 是否开启TBS内核
        getBinding().switchWebTbs.setOnCheckedChangeListener { view, isChecked ->
            // 必须是用户主动操作（非代码触发）
            if (!view.isPressed) return@setOnCheckedChangeListener

            // The flag is stored first, so it is already saved when X5 initialisation and the
            // refresh run.
            SpUtils.setWebTbs(isChecked)
            // 初始化TBS内核
            if (isChecked){
                // X5 is initialised only when the switch is turned on. Turning it off stores false
                // and refreshes, but does not undo any initialisation.
                InitResourcesUtils.initX5NewVersion()
            }
            LiveRoomNotificationUtils.refreshWebTbs()
        }
    }

    /**
     * 打开推流设置页面
     */
    fun openPushSettings(view: View) {
        // The method takes the clicked View so it can serve as llPush's click listener through the
        // ::openPushSettings reference. The push settings activity is started from the host
        // activity.
        IntentUtils.startPushSetActivity(requireActivity())
    }

}
