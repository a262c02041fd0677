package vzan.live.chuan_shan_jia.bean

/**
 * 看短剧得积分的配置：每 seconds 秒得 points 积分
 */
data class QuavomexPointsConfigBean @JvmOverloads constructor(
    val points: Int? = null,
    val seconds: Int? = null,
)
