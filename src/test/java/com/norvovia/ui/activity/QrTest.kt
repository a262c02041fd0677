/*
 * Robolectric tests for the two QR scanning screens and for the path from a web page's scan
 * request to its JavaScript callback. picture draws ZXing-encoded codes on white bitmaps, and file
 * writes them as PNGs into the cache directory so album picks get a file URI. Each test feeds a
 * picked image or a camera frame, then checks the finishing state, the scan_result extra, or the
 * toast shown when nothing is found. The last test also checks that a config flag picks the
 * scanner class.
 */
package com.norvovia.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.cydalix.SpUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.king.camera.scan.util.PointUtils
import com.king.view.viewfinderview.ViewfinderView
import com.norvovia.R
import com.norvovia.utils.ConfigUtils
import com.norvovia.utils.IntentUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.BackendStub
import testing.lastToast
import testing.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QrTest {

    @org.junit.Before
    fun beepPlays() {
        // the device's media player knows the beep's length (Robolectric needs to be told)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    /** A picture with the given QR codes one above the other on white (made with ZXing's encoder). */
    private fun picture(vararg texts: String, scale: Int = 1): Bitmap {
        val size = 200
        // The canvas is 40 px larger each way than the stacked codes, which leaves a 20 px white
        // border. With two texts, the second 200 px code sits below the first, giving a 240 x 440
        // bitmap.
        val bitmap = Bitmap.createBitmap(size + 40, size * texts.size + 40, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        texts.forEachIndexed { i, text ->
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            // Index it maps to column it % size and row it / size, which matches the row-major
            // order of the pixel array passed to createBitmap.
            val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
            canvas.drawBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888), 20f, 20f + i * size, null)
        }
        // Scaling without filtering keeps module edges sharp; with scale 12, a 240 x 240 picture
        // becomes 2880 x 2880.
        return if (scale == 1) bitmap else Bitmap.createScaledBitmap(bitmap, bitmap.width * scale, bitmap.height * scale, false)
    }

    private fun file(bitmap: Bitmap): Uri {
        // nanoTime in the name keeps the files from separate calls apart.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "qr-${System.nanoTime()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** H1: a picked picture with one code returns its text. */
    @Test
    fun pickedPictureWithOneCode() {
        val scan = Robolectric.buildActivity(QRCodeActivity::class.java).setup().get()
        scan.findViewById<View>(R.id.ll_photo)!!.performClick()
        // Clicking the photo button starts a picker for result, and its intent is reused to
        // deliver the chosen file back.
        val pick = shadowOf(scan).nextStartedActivityForResult
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file(picture("https://h5.example.test/live/page/1"))))
        // waitFor holds the test until the screen is finishing, since decoding the picked file
        // completes later.
        waitFor("result") { scan.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertEquals("https://h5.example.test/live/page/1", shadowOf(scan).resultIntent.getStringExtra("scan_result"))
    }

    /** H1: a picture without a code gives the screen's own answer. */
    @Test
    fun pickedPictureWithoutCode() {
        val scan = Robolectric.buildActivity(QRCodeActivity::class.java).setup().get()
        scan.findViewById<View>(R.id.ll_photo)!!.performClick()
        val pick = shadowOf(scan).nextStartedActivityForResult
        val blank = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file(blank)))
        waitFor("finish") { scan.isFinishing }
        assertEquals("未识别到信息", lastToast())
        // When no code is found, the result is canceled and the toast is shown, rather than an OK
        // result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
    }

    /**
     * H1: with CAMERA granted, a one-code frame returns its text. The camera granted at the screen's
     * own prompt sees two codes: markers are shown, and tapping the second returns the second.
     */
    @Test
    fun cameraFrames() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val granted = Robolectric.buildActivity(QRCodeActivity::class.java).setup().get()
        // With the permission granted up front, a single-code frame finishes the screen at once.
        granted.cameraScan.onFrame(picture("code-alone"))
        assertTrue(granted.isFinishing)
        assertEquals("code-alone", shadowOf(granted).resultIntent.getStringExtra("scan_result"))

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(QRCodeActivity::class.java).setup().get()
        val prompt = shadowOf(scan).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The screen's own permission prompt is answered as granted, after which it handles the
        // two-code frame below.
        scan.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        val frame = picture("code-one", "code-two")
        scan.cameraScan.onFrame(frame)
        val finder = scan.findViewById<ViewfinderView>(R.id.viewfinderView)!!
        assertTrue(finder.isShowPoints)
        // The second code is drawn at x 20 and y 220 with size 200, so its centre in frame pixels
        // is (120, 320); transform maps that point into viewfinder coordinates.
        val marker = PointUtils.transform(20 + 100, 20 + 200 + 100, frame.width, frame.height, finder.width, finder.height) // the second code's centre
        val (x, y) = marker.x.toFloat() to marker.y.toFloat()
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point make a tap on the second marker.
        finder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        finder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        assertTrue(scan.isFinishing)
        assertEquals("code-two", shadowOf(scan).resultIntent.getStringExtra("scan_result"))
    }

    /** H2: the album picture is decoded; a too large one is retried scaled; one that can't be read finds nothing. */
    @Test
    fun scannerAlbum() {
        val scan = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        scan.findViewById<View>(R.id.album_button)!!.performClick()
        val pick = shadowOf(scan).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A 12x picture (2880 x 2880) is the too-large case that the screen retries scaled down.
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file(picture("album-code", scale = 12))))
        waitFor("result") { scan.isFinishing }
        assertEquals("album-code", shadowOf(scan).resultIntent.getStringExtra("scan_result"))

        val again = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        again.findViewById<View>(R.id.album_button)!!.performClick()
        // A content URI that no provider resolves can't be read, so the screen finishes with the
        // not-found toast.
        shadowOf(again).receiveResult(shadowOf(again).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/404")))
        waitFor("finish") { again.isFinishing }
        assertEquals("未识别到信息", lastToast())
    }

    /** H3: the scanner is chosen by the setting, and a page's scan reaches the page's callback. */
    @Test
    fun scanFromThePage() {
        val app = RuntimeEnvironment.getApplication()
        // The flag is read at each call, so flipping it switches the target class.
        ConfigUtils.mOpenCVQRCode.value = false
        assertEquals(ScannerActivity::class.java.name, IntentUtils.startQRCodeScan(app).component!!.className)
        ConfigUtils.mOpenCVQRCode.value = true
        assertEquals(QRCodeActivity::class.java.name, IntentUtils.startQRCodeScan(app).component!!.className)

        BackendStub.start()
        SpUtils.acceptProtocol()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, com.norvovia.ui.web.H5TopicLiveActivity::class.java).putExtra("url", "https://h5.example.test/scan")
        val host = Robolectric.buildActivity(com.norvovia.ui.web.H5TopicLiveActivity::class.java, intent).setup().get()
        val page = host.supportFragmentManager.fragments.single() as com.norvovia.ui.web.H5TopicLiveActivity.H5TopicLiveFragment
        val web = page.getAgent()!!.getWebCreator().getWebView()
        (shadowOf(web).getJavascriptInterface("android") as app.jsbridge.NewAndroidInterface).scanQrCode()
        // Idling the main looper runs the posted work that starts the scanner for result.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(QRCodeActivity::class.java.name, request.intent.component!!.className)
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("scan_result", "scanned-text"))
        // The scanned text goes back to the page as a quoted argument of scanQRCodeCallback.
        assertEquals("scanQRCodeCallback('scanned-text')", shadowOf(web).lastEvaluatedJavascript)
    }
}
