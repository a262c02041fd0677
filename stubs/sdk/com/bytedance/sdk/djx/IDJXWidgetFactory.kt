/*
 * Stand-in for the DJX SDK's content widgets (a content service): the drama feed, the collected
 * dramas and the unlocked dramas, each a Fragment listing the stand-in's catalogue for the
 * signed-in DJX user (a sign-in prompt while nobody is signed in).
 */
package com.bytedance.sdk.djx

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

interface IDJXWidget {
    fun getFragment(): Fragment
}

interface IDJXWidgetFactory {
    fun createDramaHome(): IDJXWidget
    fun createDramaCollection(): IDJXWidget
    fun createDramaUnlocked(): IDJXWidget
}

/** One page of the stand-in: its title, then one line per drama, or the sign-in prompt. */
class DJXPageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val page = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        page.addView(TextView(requireContext()).apply { text = requireArguments().getString("title"); textSize = 18f })
        if (!DJXSdk.service().isLogin()) {
            page.addView(TextView(requireContext()).apply { text = "登录后观看短剧" })
        } else {
            DJXSdk.catalogue.forEach { (id, name) -> page.addView(TextView(requireContext()).apply { text = "$name（第${id % 100}部）" }) }
        }
        return page
    }
}

internal object Widgets : IDJXWidgetFactory {
    private fun page(title: String) = object : IDJXWidget {
        private val fragment = DJXPageFragment().apply { arguments = bundleOf("title" to title) }
        override fun getFragment(): Fragment = fragment
    }

    override fun createDramaHome() = page("短剧推荐")
    override fun createDramaCollection() = page("我的收藏")
    override fun createDramaUnlocked() = page("已解锁短剧")
}
