/*
 * Enumerates three hardware events: button press, shut down and disconnection.
 */
package com.pelritec.haccpleeti.Models

enum class HardwareUpdate {
    BUTTON_PRESS, SHUT_DOWN, DISCONNECTED
}
