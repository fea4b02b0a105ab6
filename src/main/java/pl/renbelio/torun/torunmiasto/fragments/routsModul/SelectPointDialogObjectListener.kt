/*
 * Opens the detail screen for the object named in the point dialog. Each object in the fragment's
 * list whose title equals the name gets an ObjectDetailFragment added with its id. The keyboard is
 * then hidden and the dialog dismissed.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.app.Dialog
import android.view.View
import com.mapbox.mapboxsdk.maps.MapboxMap
import pl.renbelio.torun.torunmiasto.fragments.objectModul.fragments.ObjectDetailFragment

internal class SelectPointDialogObjectListener(private val dialog: Dialog,
                                        private val fragment: RoutsDesignFragment,
                                        private val name: String,
                                        private val lat: Double,
                                        private val lon: Double,
                                        private val map : MapboxMap,
                                        private val add: Boolean) : View.OnClickListener
{
    override fun onClick(v: View?) {
        // With no match, nothing is added but the dialog still closes. Duplicate titles add one
        // detail fragment each.
        for (item in fragment.getObject())
        {
            if (item.title == name)
            {
                fragment.addFragment(item.id!!, ObjectDetailFragment())
            }
        }
        fragment.hideKeyboard(fragment)
        dialog.dismiss()
    }
}
