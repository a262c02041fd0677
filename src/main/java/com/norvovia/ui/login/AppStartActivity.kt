package com.norvovia.ui.login

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.norvovia.AppResources

/**
 * 启动页（launcher）
 */
class AppStartActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.layout.activity_splash)
    }
}
