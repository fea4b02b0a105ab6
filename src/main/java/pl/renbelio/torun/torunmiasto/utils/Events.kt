/*
 * Turns a typed link or contact value into an outgoing Android intent for a web page, phone call,
 * email, share sheet or map navigation, or launches another installed app. checkEvent dispatches
 * on the type string, sends web types to openURL and sends email to sendEmail. openApp stands
 * apart and reports its result as a Boolean. checkEvent and openURL swallow every failure, so
 * their callers get no signal when nothing opens.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.core.content.ContextCompat

import pl.renbelio.torun.torunmiasto.R

object Events {

    /**
     * The type strings tested here are all distinct, so at most one branch runs, and an
     * unrecognised type does nothing.
     */
    fun checkEvent(type: String, link: String, context: Context) {
        try {
            if (type == "www" || type == "facebookUrl" || type == "tripadvisor" || type == "bookingUrl" || type == "instagramURL")
                openURL(link, context)
            if (type == "phone")
                // Spaces are stripped, so "12 34" becomes tel:1234. ACTION_CALL dials at once and
                // needs the CALL_PHONE permission; without it the SecurityException lands in the
                // catch below.
                ContextCompat.startActivity(context, Intent(Intent.ACTION_CALL, Uri.parse("tel:" + link.replace(" ", "", true))), null)
            if (type =="email")
                // The app name becomes the subject, the body is empty and link is the only
                // recipient.
                sendEmail(context.getString(R.string.app_name), "", link, context)
            if (type == "share") {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, link)
                    this.type = "text/plain"
                }
                ContextCompat.startActivity(context, Intent.createChooser(sendIntent, context.getString(R.string.details_parking_share_function)), null)
            }
            if (type == "navigation")  {
                // link is placed unencoded after q= as the destination. setPackage limits the
                // intent to Google Maps, so startActivity throws when that app is missing, and the
                // catch absorbs it.
                val gmmIntentUri = Uri.parse("google.navigation:q=$link")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                ContextCompat.startActivity(context, mapIntent, null)
            }
        } catch (throwable: Throwable) {}
    }

    fun openURL(url: String, context: Context) {
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val bundle = Bundle()
            bundle.putBoolean("new_window", true)
            intent.putExtras(bundle)
            context.startActivity(intent)
        } catch (e: Throwable) {}
    }

    fun sendEmail(subject: String, message: String, to: String, ctx: Context) {
        val email = Intent(Intent.ACTION_SEND)
        email.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        email.putExtra(Intent.EXTRA_SUBJECT, subject)
        email.putExtra(Intent.EXTRA_TEXT, message)
        email.type = "message/rfc822"
        // There is no try here, so a failure propagates to a direct caller; only calls made
        // through checkEvent are guarded.
        ContextCompat.startActivity(ctx, Intent.createChooser(email, "Send Email using:"), null)
    }

    fun openApp(context: Context, packageName: String?): Boolean {
        val manager = context.packageManager
        try {
            // A null packageName throws from !! rather than returning false, and the catch below
            // handles only ActivityNotFoundException. A package with no launch intent returns
            // false.
            val intent = manager.getLaunchIntentForPackage(packageName!!)
                    ?: return false
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }
    }
}
