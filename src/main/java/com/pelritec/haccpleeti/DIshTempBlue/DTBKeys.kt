package com.pelritec.haccpleeti.DIshTempBlue

/**
 * The settings a Radiance thermometer takes, each written to its own characteristic.
 */
enum class DTBKeys {
    /**
     * These keys only choose the target; the value is always passed as a string.
     */
    UNIT, INTERVAL, OTA, POWER, CLEAR_MAX
}
