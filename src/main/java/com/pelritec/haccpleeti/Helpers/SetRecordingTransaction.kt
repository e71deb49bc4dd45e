/*
 * Creates one Recording inside a Realm transaction. The data comes from a checklist item, the
 * selected user and checklist, and optional probe or temperature-model data. Yes/no items store
 * only the pass flag, time, user, checklist and item name. Other items also copy the item's bounds
 * and the isCels setting. Probe data then overwrites fields, followed by the temperature model, so
 * the model wins wherever both set the same field.
 */
package com.pelritec.haccpleeti.Helpers

import com.pelritec.haccpleeti.Models.CircleColor
import com.pelritec.haccpleeti.Models.ListItem
import com.pelritec.haccpleeti.Models.Manufacture
import com.pelritec.haccpleeti.Models.ProbeData
import com.pelritec.haccpleeti.Models.Recording
import com.pelritec.haccpleeti.Models.TempViewModel
import io.realm.Realm

internal class SetRecordingTransaction(private val isQ: Boolean,
                              private val helper: RealmHelper,
                              private val passed: Boolean,
                              private val time: String,
                              private val userInt: Int,
                              private val parent: Int,
                              private val item: ListItem,
                              private val probeData: ProbeData?,
                              private val tempModel: TempViewModel?): Realm.Transaction {
    override fun execute(realm: Realm) {
        val record = realm.createObject(Recording::class.java)
        record.didPass = passed
        record.timeStamp = time
        record.isYesNo = isQ
        // A missing user or checklist name throws inside execute. Realm's transaction runner then
        // cancels the transaction instead of keeping the partly filled record.
        record.userName = helper.getSingleUser(userInt) ?: throw NullPointerException()
        record.checkListName = helper.getCheckListName(parent) ?: throw NullPointerException()
        record.itemName = item.name
        if (!isQ) {
            record.high = item.high
            record.low = item.low
            record.lowCels = item.lowCell
            record.highCels = item.highCell
            record.isCels = helper.getSettingBool("isCels") ?: false
            probeData?.apply {
                // The device name is the upper-cased address, plus a space and the device name
                // when one exists, then passed through cleanMacAddress. For example, "ab:cd" and
                // "Probe" give "AB:CD Probe" before cleaning. A null address contributes an empty
                // string.
                val id = address?.toUpperCase() ?: ""
                record.deviceName = (if (deviceName != null) {
                    "$id $deviceName"
                } else {
                    id
                }).cleanMacAddress()
                sensorReading?.apply {
                    record.temp = this
                }
            }
            tempModel?.apply {
                max?.apply {
                    record.temp = this
                }
                high?.apply {
                    record.high = this
                }
                name?.apply {
                    record.deviceName = this
                }
                record.isCels = isCels
                circleColor?.apply {
                    // When circleColor is set, it replaces the passed flag, and only GREEN counts
                    // as a pass.
                    record.didPass = if (this == CircleColor.GREEN) true else false
                }
                // RADAINCE devices store "*" as the low bound in place of the item's value.
                if (manufacture == Manufacture.RADAINCE) {
                    record.low = "*"
                }
            }
        }
    }
}
