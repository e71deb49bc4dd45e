/*
 * List-dialog callback that passes the chosen index and its label text to didSelectEmissivity, and
 * a null sequence throws at the !! operator.
 */
package com.pelritec.haccpleeti.Fragments

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Models.ProbeData

internal class HomeFragmentWillShowEmissivityDialogListener(private val ctx: Context, private val model: ProbeData, private val fragment: HomeFragment) : MaterialDialog.ListCallback {
    override fun onSelection(dialog: MaterialDialog?, view: View?, i: Int, sequence: CharSequence?) {
        fragment.didSelectEmissivity(i, sequence!!.toString())
    }

}
