/*
 * Launcher screen that waits for the user to accept the agreement before setting up SDKs. If the
 * acceptance flag is already stored, it goes straight to SDK init and Home. Otherwise a
 * non-cancelable dialog waits for agree or disagree: agreeing records the acceptance, initialises
 * the SDKs and opens Home, and disagreeing just finishes.
 */
package com.norvovia.ui.login

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.cydalix.SpUtils
import com.norvovia.AppResources
import com.norvovia.databinding.DialogProtocolBinding
import com.norvovia.utils.InitResourcesUtils
import com.norvovia.utils.IntentUtils

/**
 * 启动页（launcher）：首次启动先同意用户协议与隐私政策（同意后初始化第三方 SDK，不同意则退出），然后进入首页
 */
class AppStartActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.layout.activity_splash)
        if (SpUtils.isProtocolShown) {
            InitResourcesUtils.initSdks()
            openHome()
        } else {
            showProtocolDialog()
        }
    }

    private fun showProtocolDialog() {
        val binding = DialogProtocolBinding.inflate(layoutInflater)
        val dialog = Dialog(this).apply {
            setContentView(binding.root)
            setCancelable(false)
            // Sets the width to 85% of the screen, e.g. 918 px on a 1080 px wide display; the
            // height wraps the content.
            window?.setLayout(resources.displayMetrics.widthPixels * 85 / 100, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        binding.tvAgree.setOnClickListener {
            dialog.dismiss()
            // Acceptance is stored before Home opens, so the next launch takes the direct path in
            // onCreate.
            SpUtils.acceptProtocol()
            InitResourcesUtils.initSdks()
            openHome()
        }
        binding.tvDisagree.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.show()
    }

    private fun openHome() {
        IntentUtils.startHomeActivity(this)
        // Finishing removes the splash from the back stack, so back from Home does not return
        // here.
        finish()
    }
}
