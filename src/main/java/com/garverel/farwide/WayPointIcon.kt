package com.garverel.farwide

/**
 * Equality includes the var fields, so changing selection or colour changes hashCode.
 */
data class WayPointIcon(
     val iconId : Int,
     val iconNameInApiResult: String, // Name of the icon as per the API result (eg. sign_post)
     val iconDescription : String,
     var bgColor : Int? = 0, // Bg Color of the selected icon bg
     var isSelected : Boolean = false,
     var bgColorName : String = "dark_grey"
) {
}
