/*
 * Provides a full-screen dialog where the user either types a link or scans a QR code. Both paths
 * pass the link to HomeViewModel.loadTopicInfoByLiveUrl with the value 2, and teen mode blocks
 * both. Scanning first asks for the camera permission, then starts the scanner through an
 * activity-result launcher, and the result returns in onScanResult. Insets reach the root padding
 * along two routes: the view model's applyWindowInsetsFlow, collected by InsetsFlowCollector, and
 * a listener that updateWindowInsets installs on a decor view. Both routes use the same padding
 * rule.
 */
package com.norvovia.dialog

import android.Manifest
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.cydalix.Logger
import app.cydalix.ToastUtils
import app.permission.PermissionRequester
import com.norvovia.R
import com.norvovia.base.BaseFragmentDialog
import com.norvovia.databinding.DialogTopicSearchBinding
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.TeenModeManager
import com.norvovia.viewmodel.HomeViewModel
import app.rationale.PermissionRationale
import kotlinx.coroutines.launch

class TopicSearchDialog : BaseFragmentDialog<DialogTopicSearchBinding>() {
    /**
     * The provider is keyed on the host activity, so the dialog shares HomeViewModel with that
     * activity instead of owning its own.
     */
    private val viewModelLazy = lazy { createViewModel() }
    private val scanLauncherLazy = lazy { createScanLauncher() }

    override fun setFullScreenLayout() {
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
    }
    override fun initListeners() {
        // Called only to force the lazy registration during setup rather than at the first click,
        // since the Activity Result API rejects registration once a fragment has moved past
        // creation.
        getScanLauncher()
        isCancelable = true
        getViewBinding().scanButton.setOnClickListener(::onScanClick)
        getViewBinding().searchButton.setOnClickListener(::onSearchClick)
        getViewBinding().closeButton.setOnClickListener(::onCloseClick)
    }

    override fun createViewBinding(inflater: LayoutInflater, container: ViewGroup?): DialogTopicSearchBinding {
        return DialogTopicSearchBinding.inflate(inflater,container,false)
    }

    private fun createViewModel(): HomeViewModel {
        return ViewModelProvider(requireActivity())[HomeViewModel::class.java]
    }

    private fun createScanLauncher(): ActivityResultLauncher<Intent> {
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        {
            result ->
            onScanResult(result)
        }
    }

    private fun onScanResult(result: ActivityResult) {
        // When the result carries no intent, or no "scan_result" extra, nothing happens; the
        // result code is not checked.
        val data = result.data
        if(data!=null){
            val qrCodeResult = data.getStringExtra("scan_result")
            qrCodeResult?.let {
                Logger.debug("===========scan_result======$qrCodeResult")
                getViewModel().loadTopicInfoByLiveUrl(it, 2)
            }
        }
    }

    override fun observeWindowInsets() {
        // Collection runs in the dialog's lifecycleScope, so it stops when that lifecycle is
        // destroyed, and each emission overwrites the root padding.
        lifecycleScope.launch {
            getViewModel().applyWindowInsetsFlow.collect(InsetsFlowCollector(this@TopicSearchDialog))

        }
    }

    /**
     * 更新软键盘和底部导航栏状态
     */
    fun updateWindowInsets(decorView: View) {//软键盘状态修改布局
         // Replaces any listener already set on decorView. Later dispatches pad this dialog's root
         // view, not the decor view itself.
         Logger.debug("=======updateWindowInsets=======")
        // 监听 DecorView 的 insets 变化
        ViewCompat.setOnApplyWindowInsetsListener(decorView) { view, insets ->
            onApplyWindowInsets(view,insets)
        }
    }

    /**
     * 监听布局是否避开状态栏
     */
    private fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
        val imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val navBarheight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val navBarTop = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
        Logger.debug("=====left==${systemBars.left}===${systemBars.right}=====navBarbottom=${navBarheight}navBarTop:$navBarTop")
        // Same rule as InsetsFlowCollector: keyboard shown means IME bottom minus navigation
        // bottom, otherwise the navigation bars' top inset.
        val bottomPadding = if (imeVisible) imeHeight - navBarheight else navBarTop
        getViewBinding().root.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                bottomPadding
            )

        // Returned unconsumed, so child views still receive the same insets.
        return insets
    }


    fun getScanLauncher(): ActivityResultLauncher<Intent> = scanLauncherLazy.value
    /**
     * Public so InsetsFlowCollector can reach the root view to pad it.
     */
    fun getBinding(): DialogTopicSearchBinding {
        return getViewBinding()
    }



    private fun onSearchClick(view: View){
        // The teen-mode check runs before any input is read; when it holds, only a toast is shown.
        if (TeenModeManager.isTopicShow()) {
            ToastUtils.show("\u5f53\u524d\u5904\u4e8e\u9752\u5c11\u5e74\u6a21\u5f0f\u4e0b\uff0c\u8bf7\u52ff\u67e5\u770b\u654f\u611f\u5185\u5bb9")
            return
        }
        // The text is trimmed, so whitespace-only input counts as empty and shows a toast instead
        // of loading.
        if ( getViewBinding().searchInput.text.toString().trim().length > 0) {
            getViewModel().loadTopicInfoByLiveUrl (getViewBinding().searchInput.text.toString().trim() ,2 )
        } else {
            ToastUtils.show("\u8bf7\u8f93\u5165\u89c2\u770b\u94fe\u63a5")
        }
    }


    private fun onScanClick(view: View){
        if (TeenModeManager.isTopicShow()) {
            ToastUtils.show("\u5f53\u524d\u5904\u4e8e\u9752\u5c11\u5e74\u6a21\u5f0f\u4e0b\uff0c\u8bf7\u52ff\u67e5\u770b\u654f\u611f\u5185\u5bb9")
            return
        }
        requestCameraPermission()
    }

    fun requestCameraPermission() {
        PermissionRequester.with(requireActivity())
            .permissions(
                arrayOf(Manifest.permission.CAMERA),
            )
            .interceptor(PermissionRationale(R.string.base_web_scan_permission_request))
            .request({ permissions, allGranted ->
                onPermissionResult(permissions, allGranted)
            })
    }
    private fun onPermissionResult(
        permissionsList: List<String?>?,
        allGranted: Boolean
    ) {
        // On denial it returns silently, with no toast and no retry.
        if (!allGranted) {
            return
        }
        // The intent comes from IntentUtils, and the scan result is delivered back to onScanResult
        // through the launcher registered earlier.
        getScanLauncher().launch(IntentUtils.startQRCodeScan(requireActivity()))
    }

    fun getViewModel(): HomeViewModel = viewModelLazy.value

    private fun onCloseClick(view: View){
      dismissDialog()
    }


    /**
     * Does nothing when the dialog or its window is null.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // 确保 DecorView 不会自动适配系统栏
            decorView.fitsSystemWindows = false
        }
    }
}
