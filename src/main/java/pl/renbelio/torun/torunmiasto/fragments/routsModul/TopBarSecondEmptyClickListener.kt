/*
 * Click handler with no effect. Setting it still marks the view clickable, so it takes taps.
 */
package pl.renbelio.torun.torunmiasto.fragments.routsModul

import android.view.View

internal object TopBarSecondEmptyClickListener : View.OnClickListener
{
    override fun onClick(v: View?)
    {
        //empty
    }
}
