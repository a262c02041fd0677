/*
 * Shows the "mine" H5 page in a web fragment and opens the settings screen from the title bar. Its
 * HomeViewModel is scoped to the activity, so it is the same instance LiveHomeFragment gets in
 * that activity.
 */
package com.norvovia.ui.web

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.ViewModelStoreOwner
import app.core.MainApplication
import com.norvovia.databinding.FragmentWeBinding
import com.norvovia.utils.IntentUtils
import com.norvovia.viewmodel.HomeViewModel

/**
 * “我的”页（H5），标题栏的“设置”进入设置页
 */
class WeFragment : BaseWebViewFragment<HomeViewModel, FragmentWeBinding>() {

    override fun getViewModelClass() = HomeViewModel::class.java

    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentWeBinding.inflate(inflater, container, false)

    override fun getWebContainer(): ViewGroup = binding.ll

    override fun setupListeners() {
        binding.ivSetting.setOnClickListener { IntentUtils.startSoftwareSettingsActivity(requireActivity()) }
    }

    override fun observeState() {
        super.observeState()
        // The path is appended straight to h5Domain, so any separator must already end h5Domain.
        // Loading waits until the inherited observeState has run.
        loadUrl(MainApplication.config.h5Domain + "mine")
    }

    companion object {
        fun newInstance() = WeFragment()
    }
}
