/*
 * Wraps the system DownloadManager so callers can check that it is usable, enqueue a file and
 * cancel a task. downloadFile returns the id that clearCurrentTask takes.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import java.io.File

/**
 * Files land in the app's external files dir as <subDirectory>/<fileName><extension>.
 */
class DownloadManagerUtil(private val context: Context) {

    /**
     * Null when the system offers no download service, which makes checkDownloadManagerEnable
     * return false.
     */
    private val downloadManager: DownloadManager? = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?

    fun checkDownloadManagerEnable(): Boolean {
        if (downloadManager == null) return false
        val state = try {
            context.packageManager.getApplicationEnabledSetting("com.android.providers.downloads")
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException here means the downloads provider is not installed under
            // that package name, and the manager is then treated as usable.
            return true
        }
        // Only the three disabled states fail; the default and enabled states pass.
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
    }

    fun clearCurrentTask(id: Long) {
        downloadManager?.remove(id)
    }

    fun downloadFile(context: Context, fileName: String, extension: String, subDirectory: String, url: String): Long {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setTitle(fileName)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        request.setDestinationInExternalFilesDir(context, null, subDirectory + File.separator + fileName + extension)
        // With no download service this throws, so checkDownloadManagerEnable should be called
        // first. The notification stays visible while the download runs.
        return downloadManager!!.enqueue(request)
    }
}
