/*
 * Saves images as PNG files into the shared MediaStore image collection and reads images back by
 * URI. Base64 data is decoded on the caller's thread, while URL images are downloaded on the IO
 * dispatcher inside the activity's lifecycle scope. Both paths end in save, then report shows a
 * success or failure toast. A failed download or decode becomes a null bitmap and a toast; only
 * invalid base64 data throws.
 */
package app.cydalix

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 保存图片到系统相册，读取相册图片
 */
object ImageSaver {

    /** 保存 base64 图片（可带 data:image/...;base64, 前缀）；数据无效时抛出 IllegalArgumentException */
    fun saveBase64Image(activity: FragmentActivity, data: String) {
        // substringAfter returns the whole string when there is no "base64," marker, so raw base64
        // without a data-URL prefix also works.
        val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
        // decodeByteArray returns null for bytes that are not a recognizable image.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("not an image")
        report(save(activity, bitmap))
    }

    /** 下载 url 指向的图片并保存 */
    fun saveImageFromUrl(activity: FragmentActivity, url: String) {
        // lifecycleScope cancels the download if the activity is destroyed.
        activity.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // runCatching turns network and I/O exceptions into a null bitmap, the same result
                // as an empty or undecodable body.
                runCatching {
                    OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                        response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    }
                }.getOrNull()
            }
            // This runs back on the main dispatcher after withContext, so saving and the toast
            // happen there.
            if (bitmap == null) ToastUtils.show("图片下载失败") else report(save(activity, bitmap))
        }
    }

    /** 读取 uri 指向的图片 */
    fun loadBitmap(context: Context, uri: Uri): Bitmap? =
        runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()

    private fun save(context: Context, bitmap: Bitmap): Uri? {
        val values = ContentValues().apply {
            // The millisecond timestamp keeps file names distinct across saves.
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        // The quality value 100 has no effect for lossless PNG.
        context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return uri
    }

    private fun report(uri: Uri?) = ToastUtils.show(if (uri != null) "图片已保存到相册" else "图片保存失败")
}
