/*
 * Data class pairing two strings; equality and hashing use both fields.
 */
package com.galsatia.hf.model

data class Rate(var algorithm: String,var rate:String)
