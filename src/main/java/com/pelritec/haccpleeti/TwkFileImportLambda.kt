/*
 * Runs on a background thread to check an incoming intent's checklist file, then switches to the
 * UI thread to show the import options or, if the name or content is missing, to report an error.
 */
package com.pelritec.haccpleeti

import android.content.Intent
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Helpers.TWKhelper
import com.pelritec.haccpleeti.Helpers.listContent
import com.pelritec.haccpleeti.Helpers.listName
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class TwkFileImportLambda(val realm: RealmHelper, val helper: TWKhelper, val activity: MainActivity, val intent: Intent): (AnkoAsyncContext<MainActivity>) -> Unit {

    override fun invoke(p1: AnkoAsyncContext<MainActivity>) {

        val doesExist = helper.fileDoesExists(intent)
        val name = doesExist.second?.listName

        // Both the list name and its content must be present, otherwise the file is reported.
        if (doesExist.first && name != null && doesExist.second?.listContent != null) {
            p1.uiThread {
                // The boolean tells showImportedFileOptions whether a checklist with this name
                // already exists in the realm store.
                if (!realm.checklistDoesExists(name)) {
                    activity.showImportedFileOptions(doesExist.second!!, false)
                } else {
                    activity.showImportedFileOptions(doesExist.second!!, true)
                }
                // The intent's data is cleared once the options are shown, so the intent no longer
                // carries the file's URI.
                intent.data = null
            }
        } else {
            p1.uiThread {
                // No dialog follows, so a later file is taken again.
                activity.isSavingFile = false
                activity.showToast("Error with File Download!")
            }
        }
    }
}
