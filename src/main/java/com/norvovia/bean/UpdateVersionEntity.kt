package com.norvovia.bean

/**
 * 版本检查结果：upgradeStatus 0 无更新，1 可选更新，2 强制更新
 */
data class UpdateVersionEntity @JvmOverloads constructor(
    val upgradeStatus: Int? = null,
    val detail: Detail? = null,
) {
    /**
     * 最新版本：版本号、更新说明、安装包地址，以及当前版本是否为审核版本
     */
    data class Detail @JvmOverloads constructor(
        val version: String? = null,
        val renewContent: String? = null,
        val renewAddress: String? = null,
        val auditVersion: Boolean? = null,
    )
}
