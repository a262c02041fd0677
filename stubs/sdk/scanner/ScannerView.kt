/*
 * Stand-in for the camera scanner view of ScannerActivity (the camera is a device, absent here):
 * keeps the scan settings the screen gives it and draws the scan frame; no camera frames arrive.
 */
package scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ScannerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var callback: DecodeCallback? = null
    private var frameWidth = 250
    private var frameHeight = 250
    var scanning = false
        private set

    fun setDecodeCallback(callback: DecodeCallback) { this.callback = callback }
    fun setBeepResource(resId: Int) {}
    fun setTip(tip: String, show: Boolean) {}
    fun setTipColor(color: Int) {}
    fun setScanFormat(format: String) {}
    fun setFlashLightVisible(visible: Boolean) {}
    fun setCornerLength(length: Int) {}
    fun setFrameSize(width: Int, height: Int) { frameWidth = width; frameHeight = height }
    fun setCornerWidth(width: Int) { paint.strokeWidth = width * resources.displayMetrics.density }
    fun setCornerColor(color: Int) { paint.color = color }
    fun setLineColor(color: Int) {}
    fun setCan(can: Boolean) {}
    fun pauseScan() { scanning = false }
    fun resumeScan() { scanning = true }

    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        val left = (width - frameWidth * d) / 2
        val top = (height - frameHeight * d) / 2
        canvas.drawRect(left, top, left + frameWidth * d, top + frameHeight * d, paint)
    }
}
