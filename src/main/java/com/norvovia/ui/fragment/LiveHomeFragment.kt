/*
 * Lists the topic viewing history from an activity-scoped HomeViewModel as one TextView per entry,
 * and opens a topic's live page on tap. The search button opens TopicSearchDialog as a child
 * dialog. initData requests the history, and each emission of viewingHistoryFlow rebuilds the list
 * from scratch.
 */
package com.norvovia.ui.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.norvovia.databinding.FragmentLiveHomeBinding
import com.norvovia.dialog.TopicSearchDialog
import com.norvovia.utils.IntentUtils
import com.norvovia.viewmodel.HomeViewModel
import com.vellevik.lib_base.base.BaseFragment
import kotlinx.coroutines.launch

/**
 * 直播标签：观看记录（点击进入直播），右上角搜索直播间
 */
class LiveHomeFragment : BaseFragment<HomeViewModel, FragmentLiveHomeBinding>() {

    override fun getViewModelClass() = HomeViewModel::class.java

    /**
     * Scoping to the activity makes this fragment share one HomeViewModel with any other fragment
     * in the same activity that does the same, such as WeFragment.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentLiveHomeBinding.inflate(inflater, container, false)

    override fun setupListeners() {
        binding.tvSearch.setOnClickListener {
            TopicSearchDialog().show(childFragmentManager, "TopicSearchDialog")
        }
    }

    override fun observeState() {
        // Collecting on the view's lifecycle stops the collector together with the view, so it
        // never writes into a destroyed binding.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.viewingHistoryFlow.collect { list ->
                binding.llHistory.removeAllViews()
                // A null list and an empty list both show the empty hint and add no rows.
                binding.tvEmpty.visibility = if (list.isNullOrEmpty()) View.VISIBLE else View.GONE
                list.orEmpty().forEach { topic ->
                    binding.llHistory.addView(TextView(requireContext()).apply {
                        // Falls back to tpId when the title is null.
                        text = topic.title ?: topic.tpId
                        // These values are raw pixels, not dp.
                        setPadding(48, 36, 48, 36)
                        setOnClickListener {
                            // liveUrl takes priority over url; when both are null or the chosen
                            // one is empty, the tap does nothing.
                            val url = topic.liveUrl ?: topic.url
                            if (!url.isNullOrEmpty()) IntentUtils.startH5TopicLiveActivity(requireActivity(), url)
                        }
                    })
                }
            }
        }
    }

    override fun initData() {
        viewModel.loadTopicViewingHistory(1, 20)
    }

    companion object {
        fun newInstance() = LiveHomeFragment()
    }
}
