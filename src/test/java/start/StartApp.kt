/*
 * Starts the app's manifest Application and launcher activity under Robolectric, with the backend
 * stub running. It lets the main looper run for three seconds and prints what was launched. It
 * then draws every visible window onto one 720×1280 bitmap, base application window first, prints
 * each window's texts and saves the image as target/start.png.
 */
package start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.server.BackendStub
import java.io.File
import java.time.Duration

/**
 * The start (README): creates the Application named in the manifest, launches the manifest's
 * launcher activity with the backend stand-in (stubs/server) running, prints the texts on screen
 * and writes target/start.png.
 * A launcher, not a test: it asserts nothing, and the default test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        println("backend stand-in: ${BackendStub.start()}")
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        // Fails with a NullPointerException if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        Robolectric.buildActivity(activityClass, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup()
        // Three seconds of main-looper time let delayed posts, such as a forwarding start, run
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val started = shadowOf(app).nextStartedActivity
        println("launched: ${activityClass.name}" + (started?.let { " → started ${it.component?.className}" } ?: ""))

        val (w, h) = 720 to 1280
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        // sortedBy on a Boolean puts false first, so the base application window leads and the
        // rest keep their order.
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
            .sortedBy { (it.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION }
            .forEachIndexed { i, root ->
            val full = i == 0
            // Whichever window sorts first is measured to fill the screen; the others get 90% of
            // the width and at most the full height.
            root.measure(View.MeasureSpec.makeMeasureSpec(if (full) w else w * 9 / 10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, if (full) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            // Translucent black over what is already drawn, as a dialog's dim.
            if (!full) canvas.drawColor(0x66000000)
            canvas.save()
            // Others are centred both ways; the first only horizontally, as its vertical offset is
            // multiplied by 0. A dialog 648 px wide gets x = (720 − 648) / 2 = 36.
            canvas.translate((w - root.measuredWidth) / 2f, (h - root.measuredHeight) / 2f * (if (full) 0 else 1))
            root.draw(canvas)
            canvas.restore()
            println("window ${i + 1}:")
            texts(root).forEach { println("  $it") }
        }
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.absolutePath}")
    }

    /**
     * Depth-first, skipping hidden subtrees and blank texts.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
