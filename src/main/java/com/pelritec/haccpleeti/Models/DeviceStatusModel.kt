package com.pelritec.haccpleeti.Models

import java.io.Serializable

/**
 * One row of the device list; etiModel tells a ThermaLib device from a Radiance one.
 */
class DeviceStatusModel : Serializable {
    /**
     * Serializable, so a whole row can go into a Bundle or Intent extra.
     */
    var address: String? = null
    var name: String? = null
    var etiModel: Boolean = false
    var status: String? = null
}
