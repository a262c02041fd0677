/*
 * Stand-in for SmartRefreshLayout's ClassicsFooter (refresh-footer-classics, not served):
 * a load-more footer that shows one line of text for the loading state.
 */
package com.scwang.smart.refresh.footer

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * Only a text line here; the library's footer also shows an arrow and a progress image and reads
 * XML attributes.
 */
class ClassicsFooter(context: Context) : SimpleComponent(context, null, 0), RefreshFooter {

    private val title = TextView(context).apply { gravity = Gravity.CENTER; text = "上拉加载更多" }
    private var noMoreData = false

    init {
        mSpinnerStyle = SpinnerStyle.Translate
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, (50 * resources.displayMetrics.density).toInt()))
    }

    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        this.noMoreData = noMoreData
        if (noMoreData) title.text = "没有更多数据了"
        return true
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        if (noMoreData) return
        title.text = when (newState) {
            RefreshState.ReleaseToLoad -> "释放立即加载"
            RefreshState.Loading, RefreshState.LoadReleased -> "正在加载..."
            RefreshState.LoadFinish -> "加载完成"
            else -> "上拉加载更多"
        }
    }
}
