package com.norvovia.utils

import java.net.InetAddress

/**
 * 域名解析检查
 */
object DnsChecker {

    /** 解析域名，成功时为其 IP 地址列表 */
    fun resolveDomain(domain: String): Result<List<String>> =
        runCatching { InetAddress.getAllByName(domain).mapNotNull { it.hostAddress } }
}
