package vzan.live.chuan_shan_jia.bean

/**
 * 短剧观看记录上报
 */
data class UpdateRecordsBean @JvmOverloads constructor(
    val dramaId: Long? = null,
    val episode: Int? = null,
    val duration: Long? = null,
)
