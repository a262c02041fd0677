/*
 * Hosts one short-drama screen from DJXSdk inside a container built in code. The intent's "page"
 * extra picks the widget: the unlocked-drama widget when it equals the unlock page name, and the
 * collection widget for any other value, including a missing extra. Callers open it through start,
 * which writes that extra.
 */
package vzan.live.chuan_shan_jia.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.bytedance.sdk.djx.DJXSdk
import com.norvovia.bean.H52QuavomexPageUIBean

/**
 * 短剧 SDK 的独立页面：已收藏列表（Collection）或已解锁页面（unlock）
 */
class QuavomexPageActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)
        val widget = when (intent.getStringExtra(KEY_PAGE)) {
            H52QuavomexPageUIBean.PAGE_NAME_UNLOCK -> DJXSdk.factory().createDramaUnlocked()
            else -> DJXSdk.factory().createDramaCollection()
        }
        // commitNow attaches the widget's fragment synchronously, so it is in place once onCreate
        // returns.
        supportFragmentManager.beginTransaction().replace(container.id, widget.getFragment()).commitNow()
    }

    companion object {
        private const val KEY_PAGE = "page"

        fun start(context: Context, pageName: String?) {
            context.startActivity(Intent(context, QuavomexPageActivity::class.java).putExtra(KEY_PAGE, pageName))
        }
    }
}
