/*
 * Shows the privacy policy in the shared WebView base fragment, loading the address supplied by
 * the activity-scoped PrivacyPolicyViewModel when observeState runs. Title and URL callbacks fill
 * the header text views. The back icon shows the logout dialog, the close icon finishes the
 * activity, and the reload icon asks the agent's URL loader to reload.
 */
package com.norvovia.ui.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelStoreOwner
import com.norvovia.databinding.FragmentPrivacyPolicyBinding
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.viewmodel.PrivacyPolicyViewModel

/**
 * 隐私政策Fragment
 * 显示应用的隐私政策内容
 */
class PrivacyPolicyFragment : BaseWebViewFragment<PrivacyPolicyViewModel, FragmentPrivacyPolicyBinding>() {

    companion object {
        /**
         * 创建新的PrivacyPolicyFragment实例
         */
        fun newInstance(): PrivacyPolicyFragment {
            return PrivacyPolicyFragment()
        }
    }

    override fun getViewModelClass(): Class<PrivacyPolicyViewModel> = PrivacyPolicyViewModel::class.java

    /**
     * 隐私政策Fragment共享Activity级别的ViewModel
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentPrivacyPolicyBinding = FragmentPrivacyPolicyBinding.inflate(inflater, container, false)

    override fun setupListeners() {
        // 隐私政策页面暂无其他交互监听器
    }

    override fun getWebContainer(): ViewGroup {
        return binding.ll
    }

    override fun onTitleChanged(title: String) {
        binding.tvPrivacyTitle.text = title
    }

    override fun onUrlChanged(url: String) {
        binding.tvPrivacyUrl.text = url
    }

    override fun observeState() {
        super.observeState()
        loadUrl(viewModel.getPolicyUrl())
        binding.ivBack.setOnClickListener{
            // The back icon does not navigate back; it only opens the dialog.
            showLogoutDialog()
        }
        binding.ivClose.setOnClickListener{
            requireActivity().finish()
        }
        binding.ivReload.setOnClickListener{
            // If either the agent or its URL loader is null, the tap has no effect.
            getAgent()?.getUrlLoader()?.reload()
        }
        // The comparison with true means both null and false hide the URL line.
        binding.tvPrivacyUrl.visibility = if (viewModel.isShowUrl() == true) View.VISIBLE else View.GONE
    }
}
