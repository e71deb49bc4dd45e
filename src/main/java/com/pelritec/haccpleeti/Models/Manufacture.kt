/*
 * Enumerates two manufacturer constants, ETI and RADAINCE.
 */
package com.pelritec.haccpleeti.Models

enum class Manufacture {
    ETI, RADAINCE
}
