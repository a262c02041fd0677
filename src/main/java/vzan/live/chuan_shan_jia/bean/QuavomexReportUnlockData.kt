package vzan.live.chuan_shan_jia.bean

/**
 * 短剧激励解锁上报
 */
data class QuavomexReportUnlockData @JvmOverloads constructor(
    val dramaId: Long? = null,
    val episode: Int? = null,
)
