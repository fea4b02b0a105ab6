/*
 * Handles the confirm button of the save-route dialog. It reads the route name from the dialog's
 * text field. When the field is empty it shows a toast and keeps the dialog open so a name can be
 * typed. Otherwise it passes the name, the formatted distance, an image string and the map to the
 * fragment's saveRoute, then dismisses the dialog.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.maps.MapboxMap
import pl.renbelio.torun.torunmiasto.R

internal class SaveDialogConfirmListener (private val dialog: Dialog,
                                          private val fragment: RoutsDesignFragment,
                                          private val distance: Double,
                                          private val array: ArrayList<*>,
                                          private val mapboxMap: MapboxMap): View.OnClickListener
{
    override fun onClick(v: View?) {
        fragment.hideKeyboard(fragment)
        val nameInput = dialog.findViewById<EditText>(R.id.dialog_save_rout_name_write)

        // isEmpty rejects only zero-length text, so a name made of spaces is accepted.
        if (nameInput.text.isEmpty())
        {
            Toast.makeText(Mapbox.getApplicationContext(), fragment.getString(R.string.routs_desigh_save_screen_write_name), Toast.LENGTH_LONG).show()
        }
        else
        {
            // A null or empty savedImageURL is replaced by "-", so saveRoute always receives a
            // non-empty image string.
            if (!fragment.savedImageURL.isNullOrEmpty() && fragment.savedImageURL != "") {
                // The distance is formatted to two decimals with a " km" suffix, for example
                // 3.14159 becomes "3.14 km". String.format uses the default locale, so the decimal
                // separator can be a comma.
                fragment.saveRoute(
                    dialog.findViewById<EditText>(R.id.dialog_save_rout_name_write).text.toString(),
                    String.format("%.2f", distance) + " km",
                    fragment.savedImageURL!!,
                    mapboxMap)
            }
            else {
                fragment.saveRoute(
                    dialog.findViewById<EditText>(R.id.dialog_save_rout_name_write).text.toString(),
                    String.format("%.2f", distance) + " km",
                    "-",
                    mapboxMap)
            }
            dialog.dismiss()
        }
    }

}
