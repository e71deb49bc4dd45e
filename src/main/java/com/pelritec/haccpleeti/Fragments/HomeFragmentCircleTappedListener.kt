/*
 * Dialog button callback that calls dtbResetMax with the model's MAC address through the
 * fragment's onDeviceActionInterface, skipping the call when that interface is null.
 */
package com.pelritec.haccpleeti.Fragments

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Models.TempViewModel

internal class HomeFragmentCircleTappedListener(private val model: TempViewModel, private val fragment: HomeFragment) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        fragment.onDeviceActionInterface?.dtbResetMax(model.macAddress)
    }
}
