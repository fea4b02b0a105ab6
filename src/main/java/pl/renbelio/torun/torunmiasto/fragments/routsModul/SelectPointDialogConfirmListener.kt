/*
 * Confirms a route stop and asks the fragment to route to it. When lat and lon are both exactly
 * 0.0, the stop is an existing object: it is found by title in the fragment's object list and its
 * stored geo coordinates are used. Otherwise the stored coordinates are used with a name typed
 * into the dialog. A leg starts at the device position while routsArray is empty, and after that
 * at the previous stop, which is saved in currentLatRoute and currentLonRoute after each request.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapboxMap
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.currentLat
import pl.renbelio.torun.torunmiasto.currentLon

internal class SelectPointDialogConfirmListener(private val dialog: Dialog,
                                       private val fragment: RoutsDesignFragment,
                                       private val name: String,
                                       private val lat: Double,
                                       private val lon: Double,
                                       private val map : MapboxMap,
                                       private val add: Boolean) : View.OnClickListener
{
    override fun onClick(v: View?) {
        // A real point at exactly 0.0, 0.0 would also take this lookup branch.
        if (lat == 0.0 && lon == 0.0)
        {
            // If no title matches, nothing is requested and the dialog stays open.
            for ( item in fragment.getObject())
            {
                // Each object whose title matches starts a leg, so duplicate titles request
                // several legs in turn, each one starting from the previous match.
                if (item.title == name)
                {
                    // All annotations are removed from the map before the new leg is requested.
                    map.clear()

                    if (fragment.routsArray.isEmpty())
                    {
                        fragment.getRoute(name,
                            Point.fromLngLat(currentLon, currentLat),
                            Point.fromLngLat(item.geoLon!!.toDouble(), item.geoLat!!.toDouble()),
                            map, item.id!!)
                    }
                    else
                    {
                        fragment.getRoute(name,
                            Point.fromLngLat(fragment.currentLonRoute!!, fragment.currentLatRoute!!),
                            Point.fromLngLat(item.geoLon!!.toDouble(), item.geoLat!!.toDouble()),
                            map, item.id!!)
                    }

                    // Saved after the request, so the next leg starts from this object.
                    fragment.currentLatRoute = item.geoLat!!.toDouble()
                    fragment.currentLonRoute = item.geoLon!!.toDouble()
                    fragment.hideKeyboard(fragment)
                    dialog.dismiss()
                }
            }
        }
        else
        {
            val input = dialog.findViewById<EditText>(R.id.dialog_add_point_name_write).text.toString()
            // An empty name skips routing, keeps the dialog open and turns the name label red.
            if (input.isNotEmpty() && input != "")
            {
                if (fragment.routsArray.isEmpty())
                {
                    // -1 is passed in place of an object id for a point that was not picked from
                    // the object list.
                    fragment.getRoute(input, Point.fromLngLat(currentLon, currentLat), Point.fromLngLat(lon, lat), map, -1)
                }
                else
                {
                    fragment.getRoute(input, Point.fromLngLat(fragment.currentLonRoute!!, fragment.currentLatRoute!!), Point.fromLngLat(lon, lat), map, -1)
                }
                // The chosen point becomes the start of the next leg.
                fragment.currentLatRoute = lat
                fragment.currentLonRoute = lon
                fragment.hideKeyboard(fragment)
                dialog.dismiss()
            }
            else
            {
                dialog.findViewById<TextView>(R.id.dialog_add_point_name).setTextColor(ContextCompat.getColor(dialog.context, R.color.colorRed))
            }
        }
    }
}
