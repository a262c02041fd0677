/*
 * Turns each emitted ApplyWindowInsetsBean into padding on the dialog's root view. The left, top
 * and right padding come from the system-bar insets, and the bottom padding depends on whether the
 * keyboard is showing. The dialog's binding must already exist when a value arrives, because it is
 * read directly.
 */
package com.norvovia.dialog

import androidx.core.view.WindowInsetsCompat
import app.cydalix.Logger
import com.norvovia.bean.ApplyWindowInsetsBean
import kotlinx.coroutines.flow.FlowCollector

class InsetsFlowCollector(private val dialog: TopicSearchDialog) : FlowCollector<ApplyWindowInsetsBean> {
    override suspend fun emit(value: ApplyWindowInsetsBean) {
        Logger.debug("=====left==mApplyWindowInsetsFlow=====insets===${value.insets}")
        val systemBars = value.insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val imeVisible = value.insets.isVisible(WindowInsetsCompat.Type.ime())
        val imeHeight = value.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val navBarheight = value.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val navBarTop = value.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
        Logger.debug("=====left==${systemBars.left}===${systemBars.right}=====navBarbottom=${navBarheight}navBarTop:$navBarTop")
        // With the keyboard shown, for example IME bottom 900 and navigation bottom 120, the
        // bottom padding is 780. Otherwise the navigation bars' top inset is used.
        val bottomPadding = if (imeVisible) imeHeight - navBarheight else navBarTop
        dialog.getBinding().root.setPadding(
            systemBars.left,
            systemBars.top,
            systemBars.right,
            bottomPadding
        )
    }
}
