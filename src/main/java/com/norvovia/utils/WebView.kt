/*
 * Adds WebView extensions that run localStorage scripts in the current page, ignoring each
 * script's result.
 */
package com.norvovia.utils

import android.webkit.WebView
import org.json.JSONObject

// 清空localStorage
fun WebView.clearAllLocalStorage() {
    this.evaluateJavascript("localStorage.clear();", null)
}

fun WebView.deleteLocalStorageKey(key: String) {
    // key 以 JS 字符串字面量传入，避免脚本注入
    this.evaluateJavascript("localStorage.removeItem(" + JSONObject.quote(key) + ");", null)
}
