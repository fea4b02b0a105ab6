/*
 * Builds the settings screen and wires each row to an action once its view is created. The
 * language, info and about-app rows commit a fragment transaction onto the back stack over
 * nav_host_fragment. The connection row flips a checkbox, and the update row opens a confirm
 * dialog whose yes button starts UploadDateActivity with an "upDate" extra. A back-press callback
 * registered in onCreate calls replaceFragment(0, HomeFragment()), and onStart colours the status
 * bar to match the top bar.
 */
package pl.renbelio.torun.torunmiasto.fragments.setting

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import java.io.IOException
import pl.renbelio.torun.torunmiasto.R
import pl.renbelio.torun.torunmiasto.UploadDateActivity
import pl.renbelio.torun.torunmiasto.base.BaseFragment
import pl.renbelio.torun.torunmiasto.fragments.homeModul.fragments.HomeFragment

class SettingFragment : BaseFragment() {

    private lateinit var background: ConstraintLayout
    private lateinit var setLangButton: LinearLayout
    private lateinit var connectButton: LinearLayout
    private lateinit var topBar: FrameLayout
    private lateinit var infoButton: LinearLayout
    private lateinit var connectCheck: CheckBox
    private lateinit var upDateButton: LinearLayout
    private lateinit var infoAppButton: LinearLayout

    override val layout = R.layout.fragment_setting

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment becomes visible, so the colour is set again after
        // returning from another activity such as the update screen.
        setStatusColor(resources.getColor(R.color.settings_top_bar_background))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is the lifecycle owner here, so the callback is active only while the
        // fragment is started and is removed when it is destroyed; passing true enables it from
        // the start.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                replaceFragment(0, HomeFragment())
            }
        })
    }

    override fun onShown(position: Int) {}


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTopBar(view)
        initSettings(view)
        initButtons(view)
    }

    private fun initTopBar(view: View) {
        background = view.findViewById(R.id.settings_background)
        // The empty listeners make the background and top bar clickable, so they consume taps
        // instead of letting them fall through to views left underneath by fragments added with
        // add rather than replace.
        background.setOnClickListener {}

        topBar = view.findViewById(R.id.settings_top_bar)
        topBar.setOnClickListener {}
    }

    private fun initSettings(view: View) {
        connectCheck = view.findViewById(R.id.connect_check)
        setLangButton = view.findViewById(R.id.langButton)
        setLangButton.setOnClickListener {
            openNextScreens(0)
        }

        connectButton = view.findViewById(R.id.internetButton)
        connectButton.setOnClickListener {
            // Tapping anywhere on the row toggles the checkbox, not only the box itself.
            connectCheck.isChecked = !connectCheck.isChecked
        }
    }

    private fun initButtons(view: View) {
        upDateButton = view.findViewById(R.id.aboutUpDateButton)
        upDateButton.setOnClickListener {
            buildUpDateDialog().show()
        }

        infoButton = view.findViewById(R.id.aboutInfoButton)
        infoButton.setOnClickListener {
            openNextScreens(3)
        }

        infoAppButton = view.findViewById(R.id.aboutAppButton)
        infoAppButton.setOnClickListener {
            openNextScreens(4)
        }
    }

    private fun openNextScreens(position: Int) {
        val transaction =
            requireActivity().supportFragmentManager.beginTransaction()
        // With a null name the entry is still kept, so popping the back stack undoes this add.
        transaction.addToBackStack(null)
        // add keeps the current fragment and its views in the container and stacks the new one on
        // top.
        transaction.add(R.id.nav_host_fragment, SettingFragment())
        transaction.commit()
    }

    private fun buildUpDateDialog(): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_update)
        // Back and outside taps cannot close the dialog, so the yes and no buttons are the ways
        // out.
        dialog.setCancelable(false)
        // If a view id is missing from dialog_update, findViewById returns null and the next call
        // throws; the catch blocks log it under the tag "Close" and the dialog is still returned,
        // without the remaining texts or listeners.
        try {
            val positiveButton = dialog.findViewById<Button>(R.id.positive_button)
            positiveButton.setOnClickListener {
                dialog.dismiss()
                startUpDateActivity()
            }
            positiveButton.text = getString(R.string.yes_button)


            val negativeButton = dialog.findViewById<Button>(R.id.negative_button)
            negativeButton.setOnClickListener {
                dialog.dismiss()
            }
            negativeButton.text = getString(R.string.no_button)

            val titleCloseDialog = dialog.findViewById<TextView>(R.id.titleCloseDialog)
            titleCloseDialog.text = getString(R.string.update_title)

        } catch (e: IOException) {
            Log.e("Close", e.message.toString())
        } catch (e: Error) {
            Log.e("Close", e.message.toString())
        } catch (e: Exception) {
            Log.e("Close", e.message.toString())
        }
        return dialog
    }

    private fun startUpDateActivity() {
        // context!! throws if the fragment is detached; this runs from the dialog's yes button,
        // while the fragment is still attached.
        val intent = Intent(context!!, UploadDateActivity::class.java)
        intent.putExtra("upDate", true)
        startActivity(intent)
    }


}
