/*
 * Shows or hides views. Hidden means GONE, so the view takes no layout space.
 */
package ext

import android.view.View

/**
 * View 显示/隐藏工具
 */
object ViewUtils {

    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun visible(view: View) = setVisible(view, true)

    fun gone(view: View) = setVisible(view, false)
}

fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)

/**
 * Same as setVisible, under a name that reads as a condition.
 */
fun View.showIf(condition: Boolean) = ViewUtils.setVisible(this, condition)
