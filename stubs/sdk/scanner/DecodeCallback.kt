/*
 * Stand-in for the camera scanner view's decode callback (the scanner view is a camera view).
 */
package scanner

import android.graphics.Bitmap
import com.google.zxing.Result
import com.google.zxing.ResultPoint

interface DecodeCallback {
    fun onDecoded(result: Result?, resultPoint: ResultPoint?, barcode: Bitmap?)
}
