/*
 * Handles a dialog button press by saving the held JSON checklist under the given name on a
 * background thread, then reporting the outcome with a toast on the UI thread.
 */
package com.pelritec.haccpleeti

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.pelritec.haccpleeti.Helpers.getVibratePass
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray

internal class ImportedFileOptionsCallback(val name: String, val activity: MainActivity, val array: JSONArray): MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        activity.getVibratePass()
        activity.showToast("Working...")
        activity.doAsync {
            activity.twkHelper?.let {
                // A failure while saving is reported like a refused save.
                val success = try { it.didSaveJSONobject(array, name) } catch (e: Exception) { Crashlytics.logException(e); false }
                // The flag is cleared before the toast on either outcome; when twkHelper is null,
                // the flag stays as it was.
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
