/*
 * Fills a ListView with device rows. Each row shows a label, a status and an icon that is tinted
 * by connection state. getView uses getCellString to choose the label. A null label blanks the
 * row, so devices that are not shown still take up a slot in the count.
 */
package com.pelritec.haccpleeti.Adapters

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pelritec.haccpleeti.Models.DeviceStatusModel
import com.pelritec.haccpleeti.R

class DeviceAdapter(context: Context, mList: ArrayList<DeviceStatusModel>): BaseAdapter() {
    var mContext: Context? = context
    var devList: ArrayList<DeviceStatusModel>? = mList
    var inflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


    /**
     * An out-of-range position returns the integer 0 instead of a device.
     */
    override fun getItem(position: Int): Any {
        return devList?.getOrNull(position) ?: 0
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return devList?.size ?: 0
    }

    /**
     * Matches only the exact strings "Connecting", "connecting", "Connected" and "connected", so
     * "CONNECTED" or "Disconnected" are not counted.
     */
    private fun connectionCount(): Int {
        var returnVal = 0
        for (item in devList!!) {
            if (item.status.toString().equals("Connecting") || item.status.toString().equals("Connecting".toLowerCase()) || item.status.toString().equals("Connected") || item.status.toString().equals("Connected".toLowerCase())) {
                returnVal += 1
            }
        }
        return returnVal
    }

    /**
     * Devices of the ETI model are labelled by their name, or by "" if the name is null. Other
     * devices are shown only when their name equals the dish_temp_blue_other string. For those,
     * the address has its colons removed and the dish_temp_blue label is added, for example
     * "AA:BB:CC" becomes "AABBCC <label>". Any other device, or any device with a null status,
     * gets null.
     */
    private fun getCellString(model: DeviceStatusModel?): String? {
        var retVal: String? = null
        if(model == null || model.status == null) {
            return null
        }
        if(model.etiModel) {
            retVal = model.name ?: ""
        }
        else {
            retVal = model.address?.replace(":", "")
            if(model.name == mContext?.getString(R.string.dish_temp_blue_other)) {

                retVal += " " + mContext?.getString(R.string.dish_temp_blue)
            } else {
                return null
            }
        }

        return retVal
    }

    override fun getView(position: Int, convert: View?, parent: ViewGroup?): View {
        var cv = convert
        // A recycled row is reused, so every branch below must set all three views.
        if (cv == null) {
            cv = inflater?.inflate(R.layout.device_row, null)
        }

        val item = devList?.get(position)

        val txt: TextView = cv?.findViewById(R.id.device_list_txt) ?: throw TypeCastException("null cannot be cast to non-null type android.widget.TextView")
        val icon: ImageView = cv?.findViewById(R.id.device_list_img) ?: throw TypeCastException("null cannot be cast to non-null type android.widget.ImageView")
        val status: TextView = cv?.findViewById(R.id.device_status_txt) ?: throw TypeCastException("null cannot be cast to non-null type android.widget.TextView")

        // When the cell text is null the row is left blank, so a recycled row shows nothing of
        // another device.
        var model = getCellString(item)
        if(model != null) {
            var type = item?.status.toString()
            txt.text = model
            status.text = type

            // Example: "Connected" is true, while "Disconnected" (it contains "Dis") and
            // "Connecting" are false.
            var isConnected = type.contains("connected", true) && !type.contains("Dis", true)

            if (isConnected) {
                icon.setImageResource(R.drawable.ic_connected)
                icon.setColorFilter(mContext?.resources?.getColor(R.color.circle_green)!!, PorterDuff.Mode.SRC_IN)
            } else {
                icon.setImageResource(R.drawable.ic_add)
                icon.setColorFilter(mContext?.resources?.getColor(R.color.darkGray)!!, PorterDuff.Mode.SRC_IN)
            }
        } else {
            txt.text = ""
            status.text = ""
            icon.setImageDrawable(null)
        }

        return cv ?: throw IllegalArgumentException("View is null")
    }
}
