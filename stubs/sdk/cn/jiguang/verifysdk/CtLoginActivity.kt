/*
 * Stand-in for JVerification's carrier auth page (China Telecom's): the masked number, the
 * "一键登录" button, the carrier's service line, the privacy text and its checkbox, laid out in
 * plain views; the button answers the pending VerifyListener with code 6000 and a login token.
 */
package cn.jiguang.verifysdk

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import cn.jiguang.verifysdk.api.JVerificationInterface

open class CtLoginActivity : Activity() {

    private var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val number = JVerificationInterface.simNumber.orEmpty()
        val config = JVerificationInterface.uiConfig?.builder
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(TextView(this).apply {
            text = if (number.length == 11) number.substring(0, 3) + "****" + number.substring(7) else number
            config?.let { setTextColor(it.numberColor) }
        })
        page.addView(TextView(this).apply { text = "中国电信提供认证服务" })
        val login = LinearLayout(this).apply {
            addView(TextView(context).apply { text = config?.logBtnText?.takeIf { "一键登录" in it } ?: "一键登录" })
            setOnClickListener { answer(6000, "jv-$number") }
        }
        page.addView(login)
        page.addView(LinearLayout(this).apply {
            addView(CheckBox(context).apply { tag = "privacy" })
            addView(TextView(context).apply {
                text = config?.let { c ->
                    c.privacyPrefix + c.privacyBeans.joinToString("") { "《${it.name}》" } + c.privacySuffix
                } ?: "同意《隐私政策》"
            })
        })
        config?.customViews?.forEach { (view, callback) ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.setOnClickListener { callback?.onClicked(this, it) }
            page.addView(view)
        }
        setContentView(page)
    }

    private fun answer(code: Int, token: String?) {
        if (answered) return
        answered = true
        JVerificationInterface.pendingListener?.onResult(code, token, "CT", null)
        finish()
    }

    override fun onDestroy() {
        answer(6002, "login canceled")
        super.onDestroy()
    }
}
