/*
 * Dismisses the clear-route dialog on click and does nothing else, so the fragment's route lists
 * and the map stay exactly as they were.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.app.Dialog
import android.view.View
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class ClearDialogCancelListener(private val dialog: Dialog,
                                         private val fragment: RoutsDesignFragment,
                                         private val mapboxMap: MapboxMap): View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
