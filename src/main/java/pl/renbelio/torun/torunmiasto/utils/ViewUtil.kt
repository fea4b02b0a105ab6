/*
 * Sizes and animates views: converts dp to pixels, sets a pager to half the screen width, slides a
 * panel in from the bottom or top while showing a background view, and grows a view's height. Each
 * panel handler takes whether the panel is shown and returns the new state, which the caller must
 * keep and pass back next time. Hiding waits 500 ms, the length of the animation, before the views
 * are set gone.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.animation.TranslateAnimation
import pl.renbelio.torun.torunmiasto.MainActivity
import kotlin.math.roundToInt

object ViewUtil {
    /**
     * Uses the system display density, so 10 dp at density 2.0 rounds to 20 px.
     */
    fun dp2px(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density).roundToInt()
    }

    fun setPagerHeight(view: View, ctx: Context, activity: MainActivity) {
        val screen = Screen(activity)
        val params = view.getLayoutParams()
        // The screen width is taken as a dp value, converted to pixels, then halved, so a width of
        // 360 at density 2.0 gives 720 px and a height of 360.
        params.height = (
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen.width, ctx.resources.getDisplayMetrics()).toInt()
                )/2
        view.setLayoutParams(params)
    }

    fun slideUpPanelHandler(isSlide: Boolean, panel: View, wrap: View, background: View) :Boolean = when {
        isSlide -> {
            slideDownToBottom(panel, wrap)
            background.visibility = View.GONE
            false
        }
        else -> {
            background.visibility = View.VISIBLE
            slideUpFromBottom(panel, wrap)
            true
        }
    }

    fun slideUpFromBottom(panel: View, wrap: View) {
        // Panel and wrap must be visible before the animation starts or nothing is drawn. A panel
        // that has not been laid out yet has height 0 and does not move.
        panel.visibility = View.VISIBLE
        wrap.visibility = View.VISIBLE

        // Starts the panel one full height below its place and moves it up to rest.
        val animate = TranslateAnimation(
            0f,        // fromXDelta
            0f,        // toXDelta
            panel.height.toFloat(),  // fromYDelta
            0f
        )          // toYDelta
        // duration in milliseconds
        animate.duration = 500
        // Keeps the panel at its end offset after the animation finishes instead of letting it
        // snap back.
        animate.fillAfter = true
        panel.startAnimation(animate)
    }

    fun slideDownToBottom(panel: View, wrap: View) {
        val animate = TranslateAnimation(
            0f,   // fromXDelta
            0f,         // toXDelta
            0f,         // fromYDelta
            panel.height.toFloat()
        ) // toYDelta
        // ms
        animate.duration = 500
        animate.fillAfter = true
        panel.startAnimation(animate)
        // hiding after animation ends
        Handler().postDelayed(Runnable {
            panel.visibility = View.GONE
            wrap.visibility = View.GONE
        }, 500)
    }

    fun slideDownPanelHandler(isSlide: Boolean, panel: View, wrap: View, background: View) :Boolean = when {
        isSlide -> {
            slideDown(panel, wrap)
            background.visibility = View.GONE
            false
        }
        else -> {
            background.visibility = View.VISIBLE
            slideUp(panel, wrap)
            true
        }
    }

    fun slideUp(panel: View, wrap: View) {
        panel.visibility = View.VISIBLE
        wrap.visibility = View.VISIBLE

        // Starts the panel one full height above its place.
        val animate = TranslateAnimation(
            0f,        // fromXDelta
            0f,        // toXDelta
            -panel.height.toFloat(),  // fromYDelta
            0f
        )          // toYDelta
        // duration in milliseconds
        animate.duration = 500
        animate.fillAfter = true
        panel.startAnimation(animate)
    }

    /**
     * Works like slideDownToBottom but moves the panel up by its own height before hiding it.
     */
    fun slideDown(panel: View, wrap: View) {
        val animate = TranslateAnimation(
            0f,        // fromXDelta
            0f,         // toXDelta
            0f,         // fromYDelta
            -panel.height.toFloat() // toYDelta
        )
        // ms
        animate.duration = 500
        animate.fillAfter = true
        panel.startAnimation(animate)
        // hiding after animation ends
        Handler().postDelayed(Runnable {
            panel.visibility = View.GONE
            wrap.visibility = View.GONE
        }, 500)
    }

    fun increaseViewSize(view: View, increaseValue: Int) {
        // Starts from the last measured height, so an unmeasured view starts at 0, and a negative
        // increase shrinks the view.
        val startHeight: Int = view.measuredHeight
        val endHeight: Int = startHeight + increaseValue
        val bodyAnim = ValueAnimator.ofInt(startHeight, endHeight)
        bodyAnim.duration = 500
        // Each frame writes the animated height back through the layout params, and reassigning
        // them asks for a new layout, so 200 plus 100 grows to 300 px over 500 ms.
        bodyAnim.addUpdateListener(ValueAnimator.AnimatorUpdateListener {
            val height = bodyAnim.animatedValue as Int
            val lp = view.layoutParams
            lp.height = height
            view.layoutParams = lp
        })
        bodyAnim.start()
    }


}
