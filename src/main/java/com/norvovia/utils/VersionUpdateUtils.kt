/*
 * Runs the app's self-update flow: it reads the installed version, asks the server for update
 * info, shows an update dialog or a toast, and stores the review-version flag through SpUtils.
 * upgradeVersion does the request and turns every caught exception into a failed BaseResponse, so
 * the checkHasNewVersion variants only read its result. Downloads go downloadFile → getBody →
 * stream into the app-specific external Downloads directory, with callbacks posted to the main
 * thread. isFileExistsInPrivateDownload and installAPK read that same directory. On Android 8.0
 * and up, an APK install needs hasInstallPermission first, and goToInstallPermissionSettings when
 * it returns false.
 */
package com.norvovia.utils

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ParseException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.core.MainApplication
import app.dialog.UpdateDialog
import app.cydalix.ActivityStack
import app.cydalix.ToastUtils
import app.cydalix.SpUtils
import app.network.RequestServers
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.NetWorkHttpManager
import com.vellevik.lib_base.network.RequestResponseCode
import com.norvovia.bean.UpdateVersionEntity
import retrofit2.HttpException
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object VersionUpdateUtils {

    /**
     * The service is built on first use and then shared by every request made through this object.
     */
    private val mService:RequestServers by lazy {
        NetWorkHttpManager.create(RequestServers::class.java)
    }

    /**
     * 获取当前版本的 versionCode
     */
    fun getCurrentVersionCode(): Int {
        // Stays 0 when the package lookup throws, so callers cannot tell "not found" from a real
        // code of 0.
        var versionCode = 0
        try {
            val packageInfo = MainApplication.appContext.packageManager
                .getPackageInfo(MainApplication.appContext.packageName, 0)
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode also holds versionCodeMajor in its upper 32 bits, and toInt
                // keeps only the lower 32.
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }


    /**
     * 获取当前的版本名
     */
    fun getCurrentVersionName(): String {
        // The "1.0" fallback survives only when getPackageInfo throws, because a successful lookup
        // overwrites it.
        var versionName: String? = "1.0"
        try {
            val packageInfo = MainApplication.appContext.packageManager
                .getPackageInfo(MainApplication.appContext.packageName, 0)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName.toString()
    }

    //检查版本更新
    suspend fun upgradeVersion(): BaseResponse<UpdateVersionEntity> {
        // The request runs on the IO dispatcher, and the result is handed back in the caller's
        // context.
        return withContext(Dispatchers.IO) {
            try {
                val map = HashMap<String, String>()
                // The server gets the version name, not the version code.
                map["curVersion"] = getCurrentVersionName()
                map["productType"] = "165"
                map["applicationType"] = "0"
                map["environment"] = "0"
                map["channel"] = InitResourcesUtils.getUMChannelName()
                mService.upgradeVersion(map)
            } catch (e: Exception) {
                // Branch order matters because the types overlap. ConnectException is a
                // SocketException, so it is tested first, or it would get the socket code.
                // MalformedJsonException is an IOException, so the parse branch must come before
                // the IO branch. Retrofit's HttpException is not an IOException, so the IO branch
                // never catches it.
                when (e) {
                    is JsonParseException,
                    is JSONException,
                    is ParseException,
                    is MalformedJsonException -> {//解析错误
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_PARSE, null,
                            RequestResponseCode.ERROR_PARSE_MSG,
                            null
                        )
                    }

                    is ConnectException// 连接错误
                    -> {
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_CONNECT,
                            null,
                            RequestResponseCode.ERROR_CONNECT_MSG,
                            null
                        )
                    }

                    is SSLException// 证书验证失败
                    -> {
                        BaseResponse(false, RequestResponseCode.ERROR_SSL, null, RequestResponseCode.ERROR_SSL_MSG, null)
                    }

                    is SocketException -> {
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_SOCKET,
                            null,
                            RequestResponseCode.ERROR_SOCKET_MSG,
                            null
                        )
                    }

                    is SocketTimeoutException -> {
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_SOCKET_TIMEOUT,
                            null,
                            RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG,
                            null
                        )
                    }

                    is UnknownHostException -> {
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_UNKNOWN_HOST,
                            null,
                            RequestResponseCode.ERROR_UNKNOWN_HOST_MSG,
                            null
                        )
                    }

                    is IOException -> {
                        BaseResponse(false, RequestResponseCode.ERROR_IO, null, RequestResponseCode.ERROR_IO_MSG, null)
                    }

                    is HttpException -> {
                        // The HTTP status becomes the code string: a 503 yields "503", with the
                        // exception text as the message.
                        BaseResponse(false, e.code().toString(), null, e.toString(), null)
                    }

                    else -> {
                        // Any other exception, including a runtime error thrown by the service,
                        // ends up here with its own message.
                        BaseResponse(false, RequestResponseCode.ERROR_UNKNOWN, null, e.message, null)
                    }
                }
            }
        }

    }



    fun checkHasNewVersion(
        coroutineScope: CoroutineScope,
        isShowUpToDateTips: Boolean
    ): Job{
        // Fire-and-forget wrapper that returns the Job so the caller can cancel the check.
        return coroutineScope.launch() {
            checkHasNewVersion(isShowUpToDateTips)
        }
    }


    suspend fun checkHasNewVersion(isShowUpToDateTips: Boolean) {
        try {
            // A failed request carries no data, so the method ends with no dialog, no toast and no
            // flag change.
            val data = upgradeVersion().data ?: return
            val detail = data.detail
            val upgradeStatus = data.upgradeStatus ?: 0
            // The dialog needs both a positive status and an explicit false audit flag. With
            // upgradeStatus 1 and auditVersion null the else branch runs, and a toast appears only
            // if requested.
            if (upgradeStatus > 0 && detail?.auditVersion == false) {
                val activity = ActivityStack.ActivityTracker.currentActivity()
                if (activity is FragmentActivity) {
                    // The dialog and toast run in the caller's context, so the coroutine must be
                    // on the main thread. Nothing is shown if the top activity is not a
                    // FragmentActivity.
                    UpdateDialog(activity, data).show()
                }
            }else {
                if(isShowUpToDateTips){
                    ToastUtils.show("已是最新版本")
                }
            }
            // The flag is stored only when detail is present, so a reply without detail keeps the
            // earlier value.
            if (detail != null) {
                SpUtils.setAuditVersion(detail.auditVersion == true)
            }
        } catch (e: Exception) {
        }
    }

    //    检测当前是否审核版，并返回结果
    suspend fun checkHasNewVersion(): Boolean {
        // This bridges a coroutine launched in a fresh IO scope, so cancelling the caller does not
        // cancel the request itself.
        return suspendCancellableCoroutine { continuation ->
            CoroutineScope(Dispatchers.IO).launch {
                val baseResponse = upgradeVersion()
                // Any failure or missing detail resolves to false.
                val auditVersion = baseResponse.dataBean?.detail?.auditVersion == true
                // A failed request keeps the stored flag.
                if (baseResponse.dataBean?.detail != null) SpUtils.setAuditVersion(auditVersion)
                continuation.resume(auditVersion)
            }
        }
    }

    /**
     * Description: 在子线程中下载文件
     * @param url - 下载链接
     * @param fileName - 存储文件名
     * @param coroutineScope 协程作用域
     * @param onSucceed - 下载成功回调
     * @param onFailure - 下载失败回调（未下载或未下完时都是失败情况）
     * @param onProgress - 下载进度回调
     * @param header - 请求头
     */
    fun downloadFile(
        coroutineScope: CoroutineScope,
        url: String,
        fileName: String,
        onSucceed: ((file: File) -> Unit)?=null,
        onFailure: ((msg: String) -> Unit)?=null,
        onProgress: ((percent: Int) -> Unit)?=null,
        header: Map<String, String>? = null
    ): Job {
        // Returns the Job, and cancelling it stops the copy loop below.
        return coroutineScope.launch {
            downloadFile(url,fileName,onSucceed,onFailure,onProgress,header)
        }

    }
   suspend fun downloadFile(
        url: String,
        fileName: String,
        onSucceed: ((file: File) -> Unit)?= null,
        onFailure: ((msg: String) -> Unit)?= null,
        onProgress: ((percent: Int) -> Unit)?= null,
        header: Map<String, String>? = null
    ) {
        // Each callback is a child launch on Main. withContext waits for those children, so
        // callbacks have run before this function returns.
        withContext(Dispatchers.IO) {

            try {
                if (url.isEmpty()) {
                    launch(Dispatchers.Main) { onFailure?.invoke("url is empty!") }
                    return@withContext
                }

                if (fileName.isEmpty()) {
                    launch(Dispatchers.Main) { onFailure?.invoke("file name is empty!") }
                    return@withContext
                }

                // A null body means getBody saw a non-success status.
                val body: ResponseBody = getBody(url, header)?: run {
                    launch(Dispatchers.Main) { onFailure?.invoke("download response body is null!") }
                    return@withContext
                }

                val contentLength: Long = body.contentLength()

                // An unknown length (-1) is also rejected here, because the later completeness
                // check needs a real total.
                if (contentLength <= 0) {
                    body.close()
                    launch(Dispatchers.Main) { onFailure?.invoke("empty content!") }
                    return@withContext
                }

                val dirs: File? = MainApplication.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dirs?.exists() == false) {
                    dirs?.mkdirs()
                }

                // 建立一个新文件
                val file = File(dirs, fileName)
                // An existing file is reused, and FileOutputStream truncates it before writing.
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        body.close()
                        launch(Dispatchers.Main) { onFailure?.invoke("create file failure!") }
                        return@withContext
                    }
                }

                var currentLength: Long = 0
                // Both streams are closed by use, whether the loop finishes, returns early or
                // throws.
                body.byteStream().use { inputStream ->
                    FileOutputStream(file).use { outputStream ->
                        val bufferSize = 100 * 1024
                        val buffer = ByteArray(bufferSize)
                        var len: Int
                        while (true) {
                            // On cancellation the loop stops early. currentLength then falls
                            // short, so the partial file is deleted below.
                            if (!isActive) break
                            len = inputStream.read(buffer)
                            if (len <= 0) {
                                break
                            }
                            currentLength += len.toLong()
                            outputStream.write(buffer, 0, len)
                            // Example: after a first read of 102400 bytes of a 1000000-byte file,
                            // percent is 10.24 and is reported as 10. One callback is posted per
                            // read.
                            val percent = currentLength.toFloat() / contentLength.toFloat() * 100
                            launch(Dispatchers.Main) { onProgress?.invoke(percent.toInt()) }
                        }
                        // A stream that ends early leaves the byte count short of the declared
                        // length, and the download is then treated as failed.
                        if (currentLength != contentLength) {
                            file.delete()
                            launch(Dispatchers.Main) { onFailure?.invoke("download file failure!") }
                            return@withContext
                        } else {
                            launch(Dispatchers.Main) { onSucceed?.invoke(file) }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including an I/O error mid-copy, reaches onFailure as its
                // toString text.
                launch(Dispatchers.Main) { onFailure?.invoke(e.toString()) }
            }

        }
    }


    private fun getBody(url: String, headers: Map<String, String>? = null): ResponseBody? {
        // A new client with 10-second timeouts is built for each download.
        val client = OkHttpClient.Builder()
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()
        // Asking for the identity encoding keeps OkHttp from decompressing transparently. That way
        // contentLength stays the declared byte count instead of -1.
        val builder = Request.Builder()
            .url(url)
            .addHeader("Accept-Encoding", "identity")
        headers?.entries?.forEach {
            builder.addHeader(it.key, it.value)
        }
        val request = builder.build()
        // execute blocks, so this must be called off the main thread, as downloadFile does.
        val response = client.newCall(request).execute()
        // An error status (404, 500 …) carries an error page, not the file.
        if (!response.isSuccessful) {
            response.close()
            return null
        }
        // The caller owns the returned body and must close it.
        return response.body
    }




    //    ---------------apk升级相关--------------
    fun isFileExistsInPrivateDownload(fileName: String): Boolean {
        // Looks in the directory downloadFile writes to, so this tells whether an earlier download
        // left the file behind.
        val file = File(
            MainApplication.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            fileName
        )
        return file.exists()
    }
    fun hasInstallPermission(): Boolean {
        // From Android 8.0 the user grants install rights per app. Earlier versions need no check
        // here.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainApplication.appContext.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
        return result
    }

    fun goToInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Opens the settings page for this package only. Without a current activity nothing
            // happens.
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:" + MainApplication.appContext.packageName)
            ActivityStack.ActivityTracker.currentActivity()?.startActivity(intent)
        }
    }

    fun installAPK(file: File?) {
        if (file == null || !file.exists()) {
            return
        }
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
        // Assigning flags replaces any earlier value. The read-URI grant is then added so the
        // installer can open the content URI.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // in a path that provider exposes, or getUriForFile throws.
        intent.setDataAndType(
            FileProvider.getUriForFile(
                MainApplication.appContext,
                MainApplication.appContext.packageName + ".fileprovider",
                file
            ),
            "application/vnd.android.package-archive"
        )
        ActivityStack.ActivityTracker.currentActivity()?.startActivity(intent)
    }
}
