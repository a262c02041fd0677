/*
 * Stand-in for SmartRefreshLayout's ClassicsHeader (refresh-header-classics, not served):
 * a pull-to-refresh header that shows one line of text for the refresh state.
 */
package com.scwang.smart.refresh.header

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * Only a text line here; the library's header also shows an arrow, a progress image and the last
 * refresh time.
 */
class ClassicsHeader(context: Context) : SimpleComponent(context, null, 0), RefreshHeader {

    private val title = TextView(context).apply { gravity = Gravity.CENTER; text = "下拉可以刷新" }

    init {
        mSpinnerStyle = SpinnerStyle.Translate
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, (60 * resources.displayMetrics.density).toInt()))
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        title.text = when (newState) {
            RefreshState.ReleaseToRefresh -> "释放立即刷新"
            RefreshState.Refreshing, RefreshState.RefreshReleased -> "正在刷新..."
            RefreshState.RefreshFinish -> "刷新完成"
            else -> "下拉可以刷新"
        }
    }
}
