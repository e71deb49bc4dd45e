/*
 * Defines three fixed circle colour constants: red, green and gray.
 */
package com.pelritec.haccpleeti.Models

enum class CircleColor {
    RED, GREEN, GRAY
}
