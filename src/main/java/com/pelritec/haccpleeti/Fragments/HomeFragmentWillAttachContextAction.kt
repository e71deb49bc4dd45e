/*
 * Action whose invoke does nothing and returns Unit.
 */
package com.pelritec.haccpleeti.Fragments

internal object HomeFragmentWillAttachContextAction : () -> Unit {
    override fun invoke() {
    }
}
