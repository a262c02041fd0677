/*
 * Lets the user decode a QR code either from the live scanner view or from a picture picked from
 * the gallery, and hands the decoded text back to the calling screen. Live decodes arrive through
 * onDecoded, while gallery picks go through the launcher registered in initData, which decodes the
 * picture on an IO coroutine and retries at larger sizes. Both paths end in finishWithResult,
 * which either returns RESULT_OK with a "scan_result" extra or shows a toast and closes with no
 * result set. The pickingPhoto flag is set before opening the picker and cleared in onResume, and
 * is handed to the scanner view through setCan around each pause and resume.
 */
package com.norvovia.ui.activity

import com.google.zxing.ResultPoint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import utils.FileUtils
import app.cydalix.ToastUtils
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel
import com.norvovia.AppResources
import com.norvovia.databinding.ActivityScannerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import scanner.DecodeCallback
import imaging.BitmapUtils
import com.google.zxing.Result
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ScannerActivity :
    BaseActivity<BaseViewModel, ActivityScannerBinding>(), DecodeCallback {
    private var scanType = 0
    var pickingPhoto = false
    /**
     * Registered in initData and used only by openPhotoPicker, so initData must have run before
     * the album button is tapped or the lateinit access throws.
     */
    private lateinit var photoActivityResultLauncher: ActivityResultLauncher<Intent>

    override fun initView() {
        scanType = intent.getIntExtra("type", 0)
        getBinding().scannerView.run {
            setDecodeCallback(this@ScannerActivity)
            setBeepResource(AppResources.raw.weixin_beep)
            setTip("", true)
            setTipColor(Color.WHITE)
            // Only QR codes are looked for in the live camera feed; the gallery path decodes
            // through BitmapUtils.scan instead.
            setScanFormat("QR_CODE")
            setFlashLightVisible(false)
            setCornerLength(6)
            setFrameSize(250, 250)
            setCornerWidth(3)
            setCornerColor(Color.parseColor("#ccffffff"))
            setLineColor(Color.parseColor("#ffffff"))
        }
        getBinding().backButton.setOnClickListener { finish() }
        getBinding().albumButton.setOnClickListener {
            // Set before launching so that the onPause and onResume caused by the picker pass true
            // to setCan.
            pickingPhoto = true
            openPhotoPicker()
        }
    }

    override fun initData() {
        photoActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode != RESULT_OK) return@registerForActivityResult
                val data = result.data ?: return@registerForActivityResult
                lifecycleScope.launch(Dispatchers.IO) {
                    val path = FileUtils.getPath(data.data)
                    // A picture that can't be read gives the same answer as one without a code.
                    val basicBitmap = BitmapUtils.load(path) ?: return@launch finishWithResult(null)
                    val basicScanResult = recognizeBitmap(basicBitmap)
                    // A null result and a result with empty text both fall through to the resized
                    // retries.
                    if (!basicScanResult?.getText().isNullOrEmpty()) {
                        finishWithResult(basicScanResult)
                        return@launch
                    }
                    // Retry decoding with the image resized to increasing sizes
                    val scanResult = withContext(Dispatchers.IO) {
                        (1 until 16).firstNotNullOfOrNull {
                            val bitmap = BitmapUtils.resizeBitmap(basicBitmap, it * 100)!!
                            val result = recognizeBitmap(bitmap)
                            // Each resized copy is freed right after decoding because only the
                            // text is kept.
                            bitmap.recycle()
                            result?.takeIf { scanResult -> !scanResult.getText().isNullOrEmpty() }
                        }
                    }
                    finishWithResult(scanResult)
                }
            }
    }

    override fun createBinding(): ActivityScannerBinding {
        return ActivityScannerBinding.inflate(layoutInflater)
    }

    override fun getViewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun isFitStatusBar(): Boolean {
        return false
    }

    override fun isLightStatusBar(): Boolean {
        return false
    }

    override fun onDecoded(
        result: Result?,
        resultPoint: ResultPoint?,
        barcode: Bitmap?
    ) {
        finishWithResult(result)
    }

    private fun finishWithResult(result: Result?) {
        // A null result or null text shows the toast and finishes without calling setResult, so
        // the caller sees a cancelled result.
        if (null == result?.getText()) {
            ToastUtils.show("未识别到信息")
            finish()
            return
        }
        Log.e(
            "TAG",
            "=======" + result.getText()
        )
        val intent = Intent()
        intent.putExtra("scan_result", result.getText())
        setResult(RESULT_OK, intent)
        finish()
    }

    private suspend fun recognizeBitmap(bitmap: Bitmap): Result? {
        // Turns the callback of BitmapUtils.scan into a suspend call by resuming with whatever
        // result it reports; the coroutine stays suspended until that callback runs.
        return suspendCoroutine { continuation ->
            BitmapUtils.scan(bitmap) { result, _, _ ->
                continuation.resume(result)
            }
        }
    }

    private fun openPhotoPicker() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setType("image/*")
        photoActivityResultLauncher.launch(intent)
    }

    override fun onApplyWindowInsets(
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The top inset is left at zero so the scanner view draws under the status bar, while side
        // and bottom bars still pad it.
        v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
        return insets
    }

    override fun onPause() {
        getBinding().scannerView.setCan(pickingPhoto)
        getBinding().scannerView.pauseScan()
        super.onPause()
    }

    override fun onResume() {
        getBinding().scannerView.setCan(pickingPhoto)
        getBinding().scannerView.resumeScan()
        // Cleared after being passed on, so the flag covers only the single pause and resume pair
        // caused by the picker.
        pickingPhoto = false
        super.onResume()
    }

}
