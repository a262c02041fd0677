/*
 * Hosts the short-drama SDK's home page in a bare container. The container is a FrameLayout with a
 * generated id, because replace needs an id as its target.
 */
package vzan.live.chuan_shan_jia.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.DJXSdk
import kotlinx.coroutines.launch
import quavomex.login.QuavomexLoginUtils

/**
 * 首页“短剧”标签：短剧 SDK 的推荐页；需要短剧登录，进入时自动登录，登录状态变化后重建页面
 */
class HomeShortVideoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission, whatever its value, swaps in a new SDK fragment. Collection stops
            // with the view.
            QuavomexLoginUtils.loggedInFlow.collect {
                // commitAllowingStateLoss keeps an emission that arrives after the state is saved
                // from throwing.
                childFragmentManager.beginTransaction()
                    .replace(view.id, DJXSdk.factory().createDramaHome().getFragment()).commitAllowingStateLoss()
            }
        }
        // lifecycleScope starts the collector at once on the main thread, so it is already
        // collecting when auto-login begins.
        QuavomexLoginUtils.tryAutoLogin()
    }

    companion object {
        fun newInstance() = HomeShortVideoFragment()
    }
}
