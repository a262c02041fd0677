/*
 * Turns a Uri into a file path: file Uris directly, others through the media DATA column.
 */
package utils

import android.net.Uri
import android.provider.MediaStore
import app.core.MainApplication

/**
 * 文件工具
 */
object FileUtils {

    /** content:// 或 file:// Uri 对应的文件路径；无法得到时为 null */
    fun getPath(uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == "file") return uri.path
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        // A null cursor or no first row gives null, and use closes the cursor.
        return MainApplication.appContext.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) else null
        }
    }
}
