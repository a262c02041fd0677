/*
 * Shows a topic recognised from pasted text, with its title and the original text. The topic and
 * text live in the fragment arguments, so they survive recreation. Entering opens the topic's url,
 * or liveUrl when that is missing. Both buttons dismiss with state loss allowed.
 */
package com.norvovia.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.databinding.DialogH5TopicBinding
import com.norvovia.utils.IntentUtils

/**
 * 口令/链接识别出的话题弹窗：“进入直播间”打开话题或直播页
 */
class H5TopicInDialog : DialogFragment() {

    /**
     * Read from the arguments on every access; requireArguments throws if the dialog was built
     * without newInstance.
     */
    private val topic: HistoryTopicBean?
        get() = BundleCompat.getParcelable(requireArguments(), KEY_TOPIC, HistoryTopicBean::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogH5TopicBinding.inflate(inflater, container, false)
        val topic = topic
        binding.tvTitle.text = topic?.title
        binding.tvUrl.text = requireArguments().getString(KEY_TEXT)
        binding.tvCancel.setOnClickListener { dismissAllowingStateLoss() }
        binding.tvEnter.setOnClickListener {
            // An empty url counts as missing: url "" with liveUrl set opens liveUrl. If both are
            // empty or null, nothing opens but the dialog still closes.
            val url = topic?.url?.takeIf { it.isNotEmpty() } ?: topic?.liveUrl
            if (!url.isNullOrEmpty()) IntentUtils.startH5TopicLiveActivity(requireActivity(), url)
            dismissAllowingStateLoss()
        }
        return binding.root
    }

    /** 宿主状态已保存时也可显示（不抛 IllegalStateException） */
    fun showSafe(manager: FragmentManager, tag: String) {
        if (manager.isDestroyed) return
        // Adds the fragment with commitAllowingStateLoss instead of show(), which would throw
        // after onSaveInstanceState. A destroyed manager cannot run the transaction, hence the
        // early return.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    companion object {
        private const val KEY_TOPIC = "topic"
        private const val KEY_TEXT = "text"

        fun newInstance(topic: HistoryTopicBean, text: String) = H5TopicInDialog().apply {
            // HistoryTopicBean must be Parcelable for BundleCompat.getParcelable to read it back.
            arguments = bundleOf(KEY_TOPIC to topic, KEY_TEXT to text)
        }
    }
}
