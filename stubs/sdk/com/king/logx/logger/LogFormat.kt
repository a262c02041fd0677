/*
 * Stand-in for jenly LogX's LogFormat (not served): plain lines or framed ("pretty") ones.
 */
package com.king.logx.logger

enum class LogFormat { PLAIN, PRETTY }
