/*
 * Mutable record of two text fields and a flag that starts true.
 */
package com.galsatia.hf.model

class MoreModel {
    var name = ""
    var router = ""
    var isOnLine = true
}
