package pl.renbelio.torun.torunmiasto.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import pl.renbelio.torun.torunmiasto.downloadCount
import pl.renbelio.torun.torunmiasto.isDownloadFinished

/**
 * Counts each finished file and lets the download loop start the next one.
 */
class DownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            downloadCount++
            isDownloadFinished = true
        }
    }
}
