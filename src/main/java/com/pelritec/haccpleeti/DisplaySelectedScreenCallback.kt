/*
 * A no-argument callback whose invocation does nothing.
 */
package com.pelritec.haccpleeti

internal object DisplaySelectedScreenCallback : () -> Unit {
    override fun invoke() {

    }
}
