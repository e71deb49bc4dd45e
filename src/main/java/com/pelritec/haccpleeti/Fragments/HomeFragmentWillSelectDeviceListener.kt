/*
 * List-dialog callback that stores the device at the tapped position in
 * HomeFragment.currentSelectedDevice.
 */
package com.pelritec.haccpleeti.Fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Models.DeviceStatusModel

internal class HomeFragmentWillSelectDeviceListener(private val nameList: List<String>, private val list: List<DeviceStatusModel>, private val fragment: HomeFragment) : MaterialDialog.ListCallback {
    override fun onSelection(dialog: MaterialDialog?, view: View?, i: Int, sequence: CharSequence?) {
        println("Selected: ${list[i].name}")
        // The value is written through the class name, so every HomeFragment instance reads the
        // same selection.
        list.getOrNull(i)?.let { HomeFragment.currentSelectedDevice = it }
    }

}
