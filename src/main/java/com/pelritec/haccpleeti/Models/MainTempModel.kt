/*
 * Serializable plain holder for a main temperature, its unit, and high and low values, all
 * nullable strings.
 */
package com.pelritec.haccpleeti.Models

import java.io.Serializable

class MainTempModel : Serializable {
    var mainTemp : String? = null
    var mainUnit : String? = null
    var highTemp : String? = null
    var lowTemp : String? = null

}
