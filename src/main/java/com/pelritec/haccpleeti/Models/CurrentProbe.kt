/*
 * Plain, non-persisted holder for one probe temperature as a nullable Float.
 */
package com.pelritec.haccpleeti.Models

class CurrentProbe (
    var temp : Float? = null)
