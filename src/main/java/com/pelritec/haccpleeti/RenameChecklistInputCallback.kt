/*
 * Handles the text typed into a rename dialog: a name equal to the original is refused, otherwise
 * the JSON checklist is saved under the new name on the calling thread and a toast reports the
 * outcome.
 */
package com.pelritec.haccpleeti

import com.afollestad.materialdialogs.MaterialDialog
import org.json.JSONArray

internal class RenameChecklistInputCallback(val name: String, val activity: MainActivity, val array: JSONArray): MaterialDialog.InputCallback{

    override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
        input?.let {
            val dialogName = it.toString()
            dialogName?.let {
                // The comparison is exact and case-sensitive; a null input skips everything and
                // leaves the saving flag unchanged.
                if (dialogName == name) {
                    activity.showToast("Names have to be different")
                    activity.isSavingFile = false
                } else {
                    activity.twkHelper?.let {
                        val success = it.didSaveJSONobject(array, dialogName)
                        activity.isSavingFile = false
                        if (success) {
                            activity.showToast("Checklist Saved!")
                        } else {
                            activity.showToast("Error saving checklist!")
                        }
                    }
                }
            }
        }
    }
}
