/*
 * Stand-in for Umeng's share platforms (not served).
 */
package com.umeng.socialize.bean

enum class SHARE_MEDIA { WEIXIN, WEIXIN_CIRCLE, QQ }
