/*
 * Holds an optional page name that defaults to an empty string; the companion supplies two
 * constant page names.
 */
package com.norvovia.bean

data class H52QuavomexPageUIBean @JvmOverloads constructor(
    val pageName: String? = ""
){
    companion object {
        const val PAGE_NAME_COLLECTION: String = "Collection" //已收藏列表
        const val PAGE_NAME_UNLOCK: String = "unlock" //已解锁页面
    }
}
