/*
 * Shows SoftwareSettingsFragment inside frame_container, with SoftwareSettingsViewModel as the
 * screen's view model. All the setup happens in initView, and initData does nothing.
 */
package com.norvovia.ui.activity

import com.vellevik.lib_base.base.BaseActivity
import com.norvovia.AppResources
import com.norvovia.databinding.ActivitySoftwareSettingsBinding
import com.norvovia.ui.fragment.SoftwareSettingsFragment
import com.norvovia.viewmodel.SoftwareSettingsViewModel

class SoftwareSettingsActivity :
    BaseActivity<SoftwareSettingsViewModel, ActivitySoftwareSettingsBinding>() {
    /**
     * The lazy delegate creates the fragment once per activity instance, on first use in initView.
     */
    private val settingsFragment by lazy { SoftwareSettingsFragment() }

    override fun createBinding(): ActivitySoftwareSettingsBinding {
        return ActivitySoftwareSettingsBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<SoftwareSettingsViewModel> {
        return SoftwareSettingsViewModel::class.java
    }

    override fun initView() {
        // A replace, so a fragment restored after recreation is not left under the new one.
        supportFragmentManager.beginTransaction().apply {
            replace(AppResources.id.frame_container, settingsFragment)
            // commit schedules the transaction, so the fragment is attached a little later rather
            // than before initView returns.
            commit()
        }
    }

    override fun initData() {
    }
}
