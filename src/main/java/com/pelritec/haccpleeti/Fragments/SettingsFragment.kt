/*
 * Shows and stores the app's settings. The two switches write their booleans at once, while name
 * and location are written only on the save button. Keys come from RealmHelper.settingsArr by
 * index: 5 for the unit, 4 for corrective action, 2 for name and 1 for location. Reordering that
 * array changes what each control edits. A picked logo is scaled and stored as PNG bytes in
 * onActivityResult, and showLogo redraws whatever is stored after each change.
 */
package com.pelritec.haccpleeti.Fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch

import com.crashlytics.android.Crashlytics
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Helpers.logoSizes
import com.pelritec.haccpleeti.R

import java.io.ByteArrayOutputStream

/**
 * The temperature unit, the corrective-action switch and the company's name, location and logo,
 * each kept in the Settings model through RealmHelper.
 */
class SettingsFragment : Fragment() {

    private var realmHelper: RealmHelper? = null
    private var unitSwitch: Switch? = null
    private var corrActionSwitch: Switch? = null
    private var nameEdit: EditText? = null
    private var locationEdit: EditText? = null
    private var logoImage: ImageView? = null

    /**
     * Set by the owner, and called only after a unit change was stored.
     */
    var willUpdateUnit: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // Before onAttach there is no helper, so the layout is returned with no values and no
        // listeners.
        val helper = realmHelper ?: return view
        val keys = helper.settingsArr

        unitSwitch = view.findViewById(R.id.settings_unit_switch)
        unitSwitch?.isChecked = helper.getSettingBool(keys[5]) ?: true
        // Setting isChecked before adding the listener keeps the initial value from being written
        // back.
        unitSwitch?.setOnCheckedChangeListener { _, isChecked ->
            if (helper.didSetSettingsBoolean(keys[5], isChecked)) willUpdateUnit?.invoke()
        }

        corrActionSwitch = view.findViewById(R.id.settings_corr_action_switch)
        corrActionSwitch?.isChecked = helper.getSettingBool(keys[4]) ?: false
        corrActionSwitch?.setOnCheckedChangeListener { _, isChecked -> helper.didSetSettingsBoolean(keys[4], isChecked) }

        nameEdit = view.findViewById(R.id.settings_company_name)
        nameEdit?.setText(helper.getSettingString(keys[2]))
        locationEdit = view.findViewById(R.id.settings_company_location)
        locationEdit?.setText(helper.getSettingString(keys[1]))
        // Both strings are written on each press, whether or not they changed.
        view.findViewById<Button>(R.id.settings_save_button).setOnClickListener {
            helper.didSetSettingsString(keys[2], nameEdit?.text.toString())
            helper.didSetSettingsString(keys[1], locationEdit?.text.toString())
        }

        logoImage = view.findViewById(R.id.settings_logo)
        view.findViewById<Button>(R.id.settings_logo_button).setOnClickListener {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            // The result returns to onActivityResult under PICK_LOGO.
            startActivityForResult(Intent.createChooser(pick, "Company Logo"), PICK_LOGO)
        }
        view.findViewById<Button>(R.id.settings_remove_logo_button).setOnClickListener {
            if (helper.didRemoveImage()) showLogo()
        }
        showLogo()
        return view
    }

    private fun showLogo() {
        realmHelper?.let { helper ->
            logoImage?.setImageBitmap(if (helper.userHasPhoto()) helper.getCompanyLogo() else null)
        }
    }

    /** The picked image is kept at the size logoSizes gives, as PNG bytes. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other request codes, cancelled picks and results without a URI are ignored.
        if (requestCode != PICK_LOGO || resultCode != Activity.RESULT_OK || uri == null) return
        try {
            // The stream is closed after decoding. An image that can't be opened or decoded
            // returns with nothing stored.
            val bitmap = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
            val size = bitmap.logoSizes
            val scaled = realmHelper?.getResizedBitmap(bitmap, size.first, size.second) ?: return
            val bytes = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect.
            scaled.compress(Bitmap.CompressFormat.PNG, 100, bytes)
            // The logo is redrawn from what was stored, not from the picked bitmap, so the view
            // matches the saved logo.
            if (realmHelper?.didSetCompanyLogo(bytes.toByteArray()) == true) showLogo()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        realmHelper = RealmHelper(context)
    }

    /**
     * onAttach(Context) exists only from API 23; this form covers older platforms.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        realmHelper = RealmHelper(activity)
    }

    companion object {
        private const val PICK_LOGO = 7
    }
}
