package vzan.live.chuan_shan_jia.bean

/**
 * 短剧列表（或单部短剧的参数）：短剧 id 与总数
 */
data class ShortPlayListBean @JvmOverloads constructor(
    val ids: List<Long>? = null,
    val total: Int? = null,
)
