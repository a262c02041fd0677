/*
 * Measures and empties the internal cache directory, and the external one when it exists.
 */
package app.cydalix

import android.content.Context
import android.text.format.Formatter
import java.io.File

/**
 * 应用缓存大小与清理
 */
object CacheUtils {

    /**
     * listOfNotNull drops externalCacheDir when external storage is unavailable.
     */
    private fun cacheDirs(context: Context) = listOfNotNull(context.cacheDir, context.externalCacheDir)

    fun getCacheSize(context: Context): CharSequence =
        Formatter.formatFileSize(context, cacheDirs(context).sumOf { size(it) })

    fun clearCacheData(context: Context) {
        // Deletes the contents but keeps the directories themselves; a null listing skips that
        // directory.
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /**
     * Recurses into directories; a directory that cannot be listed counts as 0 bytes.
     */
    private fun size(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { size(it) } ?: 0L else file.length()
}
