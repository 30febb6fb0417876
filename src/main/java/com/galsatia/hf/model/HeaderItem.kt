package com.galsatia.hf.model

/**
 * A section title in the calculator's detail list.
 */
class HeaderItem(var title: String)
