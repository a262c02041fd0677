/*
 * Loads bitmaps from files, scales them and reads QR codes with ZXing. scan reports through a
 * callback that runs on the calling thread before scan returns.
 */
package imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer

/**
 * 图片工具：读取、缩放与二维码识别（ZXing）
 */
object BitmapUtils {

    /** 读取图片文件 */
    fun load(path: String?): Bitmap? = path?.let { BitmapFactory.decodeFile(it) }

    /** 识别图片中的二维码，结果（未识别为 null）、第一个定位点和原图交给回调 */
    fun scan(bitmap: Bitmap, callback: (Result?, ResultPoint?, Bitmap?) -> Unit) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies every pixel into one int array of width × height entries, which ZXing reads as
        // luminance.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true)
        // Decoding looks only for QR codes, with the harder search. A failed decode or any
        // exception becomes a null result.
        val result = runCatching {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), hints)
        }.getOrNull()
        // With no result, the point is null too. The original bitmap is passed back either way.
        callback(result, result?.resultPoints?.firstOrNull(), bitmap)
    }

    /** 等比缩放，使长边为 size 像素 */
    fun resizeBitmap(bitmap: Bitmap, size: Int): Bitmap? {
        if (size <= 0) return null
        // E.g. 400×200 to size 100: scale 0.25 gives 100×50. For 1000×2, the height becomes 0 and
        // is raised to 1.
        val scale = size.toFloat() / maxOf(bitmap.width, bitmap.height)
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
    }
}
