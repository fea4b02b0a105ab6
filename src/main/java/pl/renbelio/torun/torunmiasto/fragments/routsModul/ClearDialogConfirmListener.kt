/*
 * Clears the planned route when the clear dialog is confirmed. It empties both route lists on the
 * fragment, removes every map annotation and any drawn navigation route, then closes the dialog.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.app.Dialog
import android.view.View
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class ClearDialogConfirmListener(private val dialog : Dialog,
                                          private val fragment : RoutsDesignFragment,
                                          private val mapboxMap : MapboxMap) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.routsArray.clear()
        fragment.routsArrayPoint.clear()
        mapboxMap.clear()
        // navigationMapRoute is nullable, and with no route object there is nothing to remove.
        if (fragment.navigationMapRoute != null) {
            fragment.navigationMapRoute?.removeRoute()
        }
        dialog.dismiss()
    }

}
