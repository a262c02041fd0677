/*
 * Runs a QR code scanner that reads codes either from live camera frames or from an image the user
 * picks from the gallery, and returns the first decoded text to the caller. Camera frames go
 * through the analyzer from createAnalyzer into onScanResultCallback, which pauses analysis,
 * beeps, vibrates and marks each detected code on the viewfinder. Picked images go through
 * decodeImage, which tries WeChatQRCodeDetector first and then the BitmapUtils fallback in
 * scanBitmap. Both paths end in finishWithResult, which puts the text under the "scan_result"
 * extra. initUI must run before any callback, because it binds the lateinit views and creates the
 * media player.
 */
package com.norvovia.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.addCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import app.cydalix.ImageSaver
import app.cydalix.Logger
import app.cydalix.ToastUtils

import com.king.camera.scan.AnalyzeResult
import com.king.logx.LogX
import com.king.logx.logger.LogFormat
import com.king.wechat.qrcode.WeChatQRCodeDetector
import com.king.wechat.qrcode.scanning.WeChatCameraScanActivity
import com.king.wechat.qrcode.scanning.analyze.WeChatScanningAnalyzer
import com.king.wechat.qrcode.scanning.analyze.WeChatScanningAnalyzer.QRCodeAnalyzeResult
import com.norvovia.R

import com.king.camera.scan.util.PointUtils

import java.util.ArrayList

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import imaging.BitmapUtils

import com.google.zxing.Result

import com.king.camera.scan.analyze.Analyzer

class QRCodeActivity : WeChatCameraScanActivity() {

    private lateinit var ivResult: ImageView
    private lateinit var ivReturn: ImageView
    private lateinit var llPhoto: LinearLayout
    /**
     * Created in initUI and released in onDestroy; it is set back to null there, so a late
     * playBeep does nothing.
     */
    private var mediaPlayer: MediaPlayer? = null

    private fun initMediaPlayer() {
        mediaPlayer = MediaPlayer.create(this, R.raw.weixin_beep).apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            // Rewinding on completion lets the next start() replay the beep from the beginning.
            setOnCompletionListener { mp -> mp.seekTo(0) }
        }
    }

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. A null uri, which is what a cancelled pick gives, is
     * ignored and the scanner stays open.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            uri?.let { decodeImage(it) }
        }

    /**
     * Turns BitmapUtils.scan's callback into a suspend call that resumes with the first callback
     * argument. The callback must be invoked exactly once: a second resume throws, and if it never
     * fires the caller stays suspended.
     */
    private suspend fun decodeBitmap(bitmap: Bitmap): Result? =
        suspendCoroutine { cont ->
            BitmapUtils.scan(bitmap) { result, _, _ ->
                cont.resume(result)
            }
        }

    private suspend fun scanBitmap(bitmap: Bitmap): String? {

        // The full-size bitmap is tried first; an empty text counts as a miss.
        decodeBitmap(bitmap)?.text?.let { text ->
            if (text.isNotEmpty()) return text
        }

        // Retries on resized copies with size arguments 100, 200 … 1500 and returns the first
        // non-empty text, so at most 16 decode attempts are made.
        for (i in 1..15) {

            // A null from resizeBitmap throws here and is caught by decodeImage's catch block.
            val scaled = BitmapUtils.resizeBitmap(bitmap, i * 100)!!
            val result = decodeBitmap(scaled)?.text
            // Only the scaled copy is recycled; the original bitmap stays with the caller.
            scaled.recycle()

            if (!result.isNullOrEmpty()) {
                return result
            }
        }

        return null
    }

    /**
     * Null or empty input still finishes the activity, but without calling setResult, so the
     * caller receives RESULT_CANCELED.
     */
    private fun finishWithResult(result: String?) {
        if (result?.isNotEmpty() == true) {
            Log.e("TAG", "======="+result)
            val intent = Intent()
            intent.putExtra("scan_result", result)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            ToastUtils.show("未识别到信息")
            finish()
        }
    }


    /**
     * 播放二维码识别成功的提示音
     */
    private fun playBeep() {
        // A beep that is still playing is stopped and re-prepared, so start() plays it again from
        // the start instead of being ignored.
        mediaPlayer?.takeIf { it.isPlaying }?.apply {
            stop()
            prepare()
        }
        mediaPlayer?.start()
    }

    /**
     * 图片解码并识别二维码
     */
    private fun decodeImage(imageUri: Uri) {
        lifecycleScope.launch {
            try {
                val bitmap = ImageSaver.loadBitmap(this@QRCodeActivity, imageUri)

                Logger.info("======bitmap==${bitmap}")
                val bitmapHeight = bitmap?.height
                val bitmapWidth = bitmap?.width
                Logger.info("======bitmap==${bitmapHeight}=====${bitmapWidth}")

                // With no bitmap nothing can be decoded, so the screen shows a toast and closes.
                if (bitmap == null) {
                    ToastUtils.show("图片获取失败")
                    finish()
                    return@launch
                }

                // OpenCV识别（IO线程）
                val opencvResult = withContext(Dispatchers.IO) {
                    try {
                        WeChatQRCodeDetector.detectAndDecode(bitmap)
                    } catch (t: Throwable) {
                        // Any Throwable from the detector becomes an empty list, which sends
                        // control on to the fallback scan.
                        Logger.error(t)
                        emptyList<String>()
                    }
                }

                if (opencvResult.isNotEmpty()) {
                    opencvResult.forEachIndexed { index, text ->
                        Logger.debug("result$index:$text")
                    }
                    // When several codes are found, only the first one is returned.
                    finishWithResult(opencvResult[0])
                    return@launch
                }



                // 备用识别（IO线程）
                val zxingResult = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher because scanBitmap can make up to 16 decode
                    // passes.
                    scanBitmap(bitmap)
                }

                if (zxingResult?.isNotEmpty() == true) {
                    finishWithResult(zxingResult)
                    return@launch
                }

                // 全部识别失败
                Logger.debug("result = null")
                ToastUtils.show("未识别到信息")
                finish()

            } catch (e: Exception) {
                // Exceptions from loading or from scanBitmap end here; the activity shows an error
                // toast and stays open.
                Logger.error(e)
                ToastUtils.showError("识别失败：$e")
            }
        }
    }

    /**
     * 震动反馈
     */
    private fun vibrate() {
        // From API 31 the vibrator comes from VibratorManager; older devices use the deprecated
        // VIBRATOR_SERVICE.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }

        // Both branches vibrate for 100 ms, with VibrationEffect from API 26 and the deprecated
        // call before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(100)
        }
    }

    /**
     * 处理识别结果回调
     */
    override fun onScanResultCallback(result: AnalyzeResult<List<String>>) {
        // Analysis stays paused while a result is shown; the back callback in initUI turns it back
        // on.
        cameraScan.setAnalyzeImage(false)
        playBeep()
        vibrate()
        Logger.debug(result.getResult().toString())

        val imageWidth = result.imageWidth
        val imageHeight = result.imageHeight

        if (result is QRCodeAnalyzeResult<*>) {


            // Freezes the current preview frame behind the result markers.
            ivResult.setImageBitmap(previewView.getBitmap())

            val points = result.points

            val devicePoints: MutableList<Point?> = ArrayList()
            points?.forEach { point ->
                LogX.format(LogFormat.PLAIN).d(
                    "point0: " + point[0, 0][0] + ", " + point[0, 1][0]
                )
                LogX.format(LogFormat.PLAIN).d(
                    "point1: " + point[1, 0][0] + ", " + point[1, 1][0]
                )
                LogX.format(LogFormat.PLAIN).d(
                    "point2: " + point[2, 0][0] + ", " + point[2, 1][0]
                )
                LogX.format(LogFormat.PLAIN).d(
                    "point3: " + point[3, 0][0] + ", " + point[3, 1][0]
                )

                val point0 =
                    Point(point[0, 0][0].toInt(), point[0, 1][0].toInt())
                val point1 =
                    Point(point[1, 0][0].toInt(), point[1, 1][0].toInt())
                val point2 =
                    Point(point[2, 0][0].toInt(), point[2, 1][0].toInt())
                val point3 =
                    Point(point[3, 0][0].toInt(), point[3, 1][0].toInt())

                // Each code's four corners are averaged into its centre, then mapped from image
                // coordinates to viewfinder coordinates. For example, corners (100,200),
                // (300,200), (300,400) and (100,400) give the centre (200,300); the division is
                // integer division, so fractions are dropped.
                val devicePoint = PointUtils.transform(
                    (point0.x + point1.x + point2.x + point3.x) / 4,
                    (point0.y + point1.y + point2.y + point3.y) / 4,
                    imageWidth,
                    imageHeight,
                    viewfinderView.width,
                    viewfinderView.height
                )
                // Markers are added in the same order as points, so a marker's position matches
                // that code's index in the result list.
                devicePoints.add(devicePoint)

            }
            // Tapping a marker returns the string decoded at that marker.
            viewfinderView.setOnItemClickListener { position: Int ->
                finishWithResult(result.getResult().get(position))
            }

            // Shows one marker per detected code; with two or more codes the user picks one by
            // tapping.
            viewfinderView.showResultPoints(devicePoints)

            // A single code finishes at once, without waiting for a tap.
            if (result.result.size == 1) {
                finishWithResult(result.getResult().get(0))
            }

        } else {
            // Other result types have no corner points, so the first decoded string is returned
            // directly.
            finishWithResult(result.getResult().get(0))
        }
    }

    /**
     * 创建二维码分析器
     */
    override fun createAnalyzer(): Analyzer<List<String>> {
        // Every frame result from this analyzer reaches onScanResultCallback.
        return WeChatScanningAnalyzer(true)
    }

    /**
     * 获取布局视图ID
     */
    override fun getLayoutId(): Int = R.layout.activity_wechat_qrcode

    /**
     * 初始化用户界面
     */
    override fun initUI() {
        super.initUI()
        ivResult = findViewById<ImageView>(R.id.ivResult)!!
        ivReturn = findViewById<ImageView>(R.id.iv_return)!!
        llPhoto = findViewById<LinearLayout>(R.id.ll_photo)!!

        // Back first dismisses the result markers and resumes scanning; only when no markers are
        // shown does it close the activity.
        onBackPressedDispatcher.addCallback(this) {

            if (viewfinderView.isShowPoints) {
                ivResult.setImageResource(0)
                viewfinderView.showScanner()
                // Undoes the setAnalyzeImage(false) call made in onScanResultCallback.
                cameraScan.setAnalyzeImage(true)
            } else {
                finish()
            }
        }

        ivReturn.setOnClickListener {
            finish()
        }
        llPhoto.setOnClickListener {
            pickImageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        initMediaPlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player's native resources once the activity is destroyed.
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
