package com.garverel.farwide

/**
 * isSelected takes part in equals and hashCode, so toggling it changes equality.
 */
data class WayPointIconColor(
    val colorId: Int,  // color id
    val colorName : String,  // Name of the color
    var isSelected : Boolean = false  // selection check
) {
}
