package com.pelritec.haccpleeti

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Helpers.getVibratePass
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray

/**
 * Saves an imported checklist under its own name when the dialog button is pressed.
 */
internal class ImportedFileOptionsCallback(val name: String, val activity: MainActivity, val array: JSONArray): MaterialDialog.SingleButtonCallback {

    override fun onClick(p0: MaterialDialog, p1: DialogAction) {
        activity.getVibratePass()
        activity.showToast("Working...")
        // Saving runs in the background; toasts go back on the UI thread.
        activity.doAsync {
            activity.twkHelper?.let {
                val success = it.didSaveJSONobject(array, name)
                // Cleared before the result toast whether or not saving worked.
                activity.isSavingFile = false
                if (success) {
                    uiThread { activity.showToast("Checklist Saved!") }
                } else {
                    uiThread { activity.showToast("Error saving checklist!") }
                }
            }
        }

    }
}
