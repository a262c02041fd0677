/*
 * Lets the user pick a live room from a list and returns its id to the caller as the DATA_ID extra
 * with RESULT_OK. The result of loadRecentWatchedLiveRooms arrives on liveListChannel, replaces
 * items and refreshes a BaseAdapter that reads items directly. The back button finishes without
 * setting a result.
 */
package com.norvovia.ui.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.lifecycle.lifecycleScope
import com.norvovia.databinding.ActivityShopLiveSwitchBinding
import com.norvovia.databinding.ItemShopLiveSwitchBinding
import com.norvovia.viewmodel.ShopLiveSwitchViewModel
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.bean.LiveItemBean
import kotlinx.coroutines.launch

/**
 * 切换直播间：最近观看的直播间（本机记录在前），选中的直播间 id 以 DATA_ID 返回
 */
class ShopLiveSwitchActivity : BaseActivity<ShopLiveSwitchViewModel, ActivityShopLiveSwitchBinding>() {
    /**
     * Serves as the single source for both the adapter and the click handler. Each emission
     * replaces the whole list rather than changing it in place.
     */
    private var items: List<LiveItemBean> = emptyList()

    override fun getViewModelClass() = ShopLiveSwitchViewModel::class.java

    override fun createBinding() = ActivityShopLiveSwitchBinding.inflate(layoutInflater)

    override fun initView() {
        mBinding.ivBack.setOnClickListener { finish() }
        mBinding.listView.adapter = adapter
        // The position indexes items, which matches the row shown because the adapter reads the
        // same list.
        mBinding.listView.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra(DATA_ID, items[position].id))
            finish()
        }
    }

    override fun initData() {
        lifecycleScope.launch {
            mViewModel.liveListChannel.collect {
                items = it
                // The list view learns of the new items only through this call, so without it the
                // old rows would stay.
                adapter.notifyDataSetChanged()
            }
        }
        mViewModel.loadRecentWatchedLiveRooms()
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row by binding it instead of inflating a new one.
            val binding = convertView?.let { ItemShopLiveSwitchBinding.bind(it) }
                ?: ItemShopLiveSwitchBinding.inflate(layoutInflater, parent, false)
            // Shows the id when the name is null.
            binding.tvName.text = items[position].name ?: items[position].id
            return binding.root
        }
    }

    companion object {
        const val DATA_ID = "DATA_ID"

        /**
         * The DATA_ID result reaches a caller only if it starts this intent for a result.
         */
        fun newIntent(activity: Activity) = Intent(activity, ShopLiveSwitchActivity::class.java)
    }
}
