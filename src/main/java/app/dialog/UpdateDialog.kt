/*
 * Shows a non-cancelable app update prompt built from an UpdateVersionEntity, and fills in the
 * version name and release notes when the dialog is constructed. Tapping update hides cancel,
 * disables the update button and hands the download to VersionUpdateUtils. That call's progress
 * callback rewrites the button text, its success callback installs and dismisses, and its failure
 * callback restores the buttons. A companion flag, set on construction and cleared on dismiss,
 * lets callers ask whether such a dialog is up. An upgradeStatus of 2 keeps the dialog open until
 * the update succeeds, and the cancel handler then exits the app.
 */
package app.dialog

import android.app.Dialog
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.cydalix.ActivityStack
import app.cydalix.ToastUtils
import com.vellevik.lib_base.AppResources
import com.norvovia.bean.UpdateVersionEntity
import com.norvovia.databinding.DialogUpdateApkBinding
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.VersionUpdateUtils
import app.resources.ResourceUtils
import ext.ViewUtils

class UpdateDialog(activity: FragmentActivity, val updateInfo: UpdateVersionEntity) : Dialog(activity, AppResources.style.MsgDialogThemeR16) {
    private val binding by lazy { DialogUpdateApkBinding.inflate(activity.layoutInflater) }

    init {
        // Set as soon as the dialog is built, before show(), so isShowing() reports true even if
        // show() is never called.
        showing = true
        setCancelable(false)
        setContentView(binding.root)
        // Only dismissal clears the flag; Android's cancel() also dismisses, so both paths reach
        // this listener.
        setOnDismissListener {
            UpdateDialog.showing = false
        }

        binding.tvUpdateNow.setOnClickListener {
            // Nothing happens if detail or its renewAddress is null, and the button stays enabled.
            updateInfo.detail?.let {
                it.renewAddress?.let { downloadUrl ->
                    binding.tvCancel.visibility = View.GONE
                    binding.tvUpdateNow.isEnabled = false
                    VersionUpdateUtils.downloadFile(
                        activity.lifecycleScope,
                        downloadUrl,
                        "demoapp_update_v" + it.version + ".apk",
                        {
                            binding.tvUpdateNow.setText("下载完成")
                            VersionUpdateUtils.installAPK(it)
                            dismiss()
                        },
                        {
                            ToastUtils.show(it)
                            binding.tvCancel.visibility = View.VISIBLE
                            binding.tvUpdateNow.isEnabled = true
                            binding.tvUpdateNow.setText("立即更新")
                            // After a failed download, status 2 re-applies the forced state from
                            // bindViews, so cancel stays hidden even though it was just made
                            // visible.
                            if (updateInfo.upgradeStatus == 2) {
                                setCancelable(false)
                                setCanceledOnTouchOutside(false)
                                binding.tvCancel.setText(ResourceUtils.getString(com.norvovia.AppResources.string.close_app))
                                ViewUtils.gone(binding.tvCancel)
                            }
                        },
                        onProgress = { binding.tvUpdateNow.setText("已下载$it%") })
                }
            }
        }

        binding.tvCancel.setOnClickListener {
            // Status 2 means leaving closes the whole app through ActivityStack; any other value,
            // including null, only dismisses.
            if (updateInfo.upgradeStatus != null && updateInfo.upgradeStatus == 2) {
                dismiss()
                ActivityStack.exitApp()
            } else {
                dismiss()
            }
        }
        binding.tvBrowserUpdate.setOnClickListener {
            updateInfo.detail?.let {
                it.renewAddress?.let {
                    // Asks for confirmation first; the negative action does nothing.
                    DialogUtils.showConfirmDialog(activity, "提示", "是否打开外部浏览器更新？", "确定", "取消",
                        { IntentUtils.jumpToBrowserUpdate(activity, it) },
                        { })
                }
            }
        }

        bindViews()
    }


    private fun bindViews() {
        // Status 2 blocks back-press and outside taps and hides the cancel button.
        if (updateInfo.upgradeStatus == 2) {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            binding.tvCancel.setText(ResourceUtils.getString(com.norvovia.AppResources.string.close_app))
            ViewUtils.gone(binding.tvCancel)
        }
        // Skipped when detail is null, leaving the layout's default texts in place.
        updateInfo.detail?.run {
            binding.tvVersionName.text = "${ResourceUtils.getString(com.norvovia.AppResources.string.version)} $version"
            binding.tvContent.text = renewContent
        }
    }

    companion object {
        /**
         * Shared by every instance rather than tied to one dialog object.
         */
        private var showing = false
        fun isShowing(): Boolean {
            return showing
        }
    }
}
