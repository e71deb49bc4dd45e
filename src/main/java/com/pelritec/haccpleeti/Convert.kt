/*
 * Converts temperature text between Fahrenheit and Celsius and returns the result as text with at
 * most one decimal place, or null when the input is empty or does not parse as a number.
 */
package com.pelritec.haccpleeti

import java.text.DecimalFormat

class Convert {

    fun convertToCelsius(tempString: String): String?{
        val temp: Float // input in degrees Fahrenheit, result in degrees Celsius
        var result: String? = null
        if(tempString.length > 0 && isNumeric(tempString)){
            // For "98.6", subtracting 32 gives 66.6, and multiplying by 5 then dividing by 9 gives
            // about 37.0.
            temp = (tempString.toFloat() - 32) * 5 / 9
            // The "0.#" pattern drops a zero tenths digit, so 37.0 prints as "37".
            result = DecimalFormat("0.#").format(temp).toString()
        }
        return result
    }

    fun convertToFahrenheit(tempString: String): String?{
        val temp: Float // input in degrees Celsius, result in degrees Fahrenheit
        var result: String? = null
        if(tempString.length > 0 && isNumeric(tempString)){
            temp = tempString.toFloat() * 9 / 5 + 32
            result = DecimalFormat("0.#").format(temp).toString()
        }
        return result
    }

    fun isNumeric(input: String): Boolean{
        var isnum: Boolean = false
        try {
            input.toDouble()
            isnum = true
        }catch (e: NumberFormatException){ isnum = false}
        return isnum
    }

}
