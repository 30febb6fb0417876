package com.galsatia.hf.model

/**
 * One cell of the activity grid: texts, image and the link a click opens.
 */
class ActivityBanner {
    var title = ""
    var desc = ""
    var imageUrl = ""
    var buttonText = ""
    /**
     * An http(s) address, or an app route.
     */
    var link = ""
}
