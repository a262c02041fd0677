/*
 * Wraps one nullable Boolean whose null default stays distinct from an explicit false.
 */
package com.norvovia.bean

data class IsNewLoginBean @JvmOverloads constructor(
    val isNewLogin: Boolean? = null
)
