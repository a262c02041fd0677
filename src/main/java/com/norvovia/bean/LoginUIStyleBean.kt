/*
 * The two login-guide layouts; callers choose one constant to pick which guide to show.
 */
package com.norvovia.bean

/**
 * 登录引导页样式：一键登录（极光）或微信登录
 */
enum class LoginUIStyleBean {
    JIGUANGStyle,
    WeChatStyle,
}
