/*
 * Resolves every setting when attach runs and publishes the name-to-value map through a state
 * flow, so readers can take its value or collect it; before attach the map is empty.
 */
package app.config

import android.app.Application
import com.norvovia.R
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 应用配置来源：每项设置取 res/values/config.xml 中的默认值，
 * 同名的 System 属性（如 -Dapi_base_url=http://127.0.0.1:8080/）优先。
 */
object ConfigHolder {

    /** 设置名 → 默认值的字符串资源 */
    private val settings = mapOf(
        AppConfig.API_BASE_URL to R.string.api_base_url,
        AppConfig.WX_API_BASE_URL to R.string.wx_api_base_url,
        AppConfig.H5_DOMAIN to R.string.h5_domain,
    )

    /** 当前生效的设置，attach 之后才有值 */
    val current = MutableStateFlow<Map<String, String>>(emptyMap())

    fun attach(application: Application) {
        // A System property that is set wins over the string resource. For example, with
        // -Dh5_domain given, only that entry changes and the other two still come from resources.
        current.value = settings.mapValues { (name, res) ->
            System.getProperty(name) ?: application.getString(res)
        }
    }
}
