/*
 * Checks a fixed list of Android runtime permissions for one activity. When any are missing, it
 * either asks the system for all of them or, once an earlier request has been made and no
 * rationale is offered, shows a dialog that opens the settings screen. checkPermissions is the
 * entry point: it sums the grant results, then calls requestPermissions, which reads and writes a
 * stored flag through Preferences to tell first requests from repeated ones.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import pl.renbelio.torun.torunmiasto.R

class ManagePermissions(
    private val activity: Activity,
    private val list: List<String>,
    private val code: Int,
    private val ctx: Context
) {

    // Check permissions at runtime
    fun checkPermissions(): Boolean {
        // True here means a request was sent and its answer arrives later in the activity's
        // permission result callback under code; false means the settings dialog was shown.
        return if (isPermissionsGranted() != 0) {
            requestPermissions()
        } else {
            true
        }
    }

    /**
     * Each granted permission adds 0 and each denied one adds -1, so two permissions with one
     * denied give -1, and only a fully granted list sums to 0.
     */
    private fun isPermissionsGranted(): Int {
        // PERMISSION_GRANTED : Constant Value: 0
        // PERMISSION_DENIED : Constant Value: -1
        var permissionCount = 0
        for (permission: String in list) {
            permissionCount += ContextCompat.checkSelfPermission(activity, permission)
        }
        return permissionCount
    }

    /**
     * Reached only after the sum shows at least one denial, so it returns the first denied
     * permission name from the list.
     */
    private fun deniedPermission(): String {
        for (permission: String in list) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) return permission
        }
        return ""
    }

    private fun requestPermissions(): Boolean {
        // Only the first denied permission decides between the dialog and a new system request.
        // The system asks again for a permission denied once (it shows a rationale); one denied
        // with "don't ask again" shows none after an earlier request, so the dialog leads to the
        // settings.
        val preferences = Preferences(ctx)
        // The && checks the stored flag first, so the rationale is only queried after a request
        // has already been made.
        return if (preferences.has("permissionsRequested") &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermission())) {
            settingsAlert()
            false
        } else {
            preferences.putBoolean("permissionsRequested", true)
            ActivityCompat.requestPermissions(activity, list.toTypedArray(), code)
            true
        }
    }

    /**
     * The dialog can't be cancelled by back or an outside tap; its positive button opens the
     * system application settings, and any error while building or showing it is ignored.
     */
    private fun settingsAlert() {
        try {
            val alertBuilder = AlertDialog.Builder(activity)
            alertBuilder.setTitle(ctx.getString(R.string.need_permission))
            alertBuilder.setMessage(ctx.getString(R.string.need_permission_message))
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.need_permission_ok)) { dialog, which ->
                    val options = Bundle()
                    ActivityCompat.startActivityForResult(
                        activity,
                        Intent(Settings.ACTION_APPLICATION_SETTINGS),
                        11,
                        options
                    )
                }
                .setNegativeButton(ctx.getString(R.string.need_permission_cancel)) { dialog, which -> dialog.cancel() }
            val alert = alertBuilder.create()
            alert.show()
        } catch (e: Throwable) {
        }
    }

}
