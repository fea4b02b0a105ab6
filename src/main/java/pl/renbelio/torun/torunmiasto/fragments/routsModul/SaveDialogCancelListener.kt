/*
 * Backs out of the save-route dialog without saving anything. It hides the soft keyboard through
 * the fragment, then dismisses the dialog.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.app.Dialog
import android.view.View
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class SaveDialogCancelListener (private val dialog: Dialog,
                                         private val fragment: RoutsDesignFragment,
                                         private val distance: Double,
                                         private val array: ArrayList<*>,
                                         private val mapboxMap: MapboxMap): View.OnClickListener
{
    override fun onClick(v: View?) {
        // The keyboard is hidden before dismissing, in the same order the confirm listener uses.
        fragment.hideKeyboard(fragment)
        dialog.dismiss()
    }
}
