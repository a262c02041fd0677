/*
 * Stand-ins for the DJX SDK's model classes (not served): the signed-in user, extra data, an error.
 */
package com.bytedance.sdk.djx.model

data class DJXUser(val ouid: String?)

class DJXOthers

data class DJXError(val code: Int, val msg: String?)
