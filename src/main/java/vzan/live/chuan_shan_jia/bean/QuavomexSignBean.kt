package vzan.live.chuan_shan_jia.bean

/**
 * 短剧 SDK 登录用的服务端签名密钥
 */
data class QuavomexSignBean @JvmOverloads constructor(
    val serverKey: String? = null
)
