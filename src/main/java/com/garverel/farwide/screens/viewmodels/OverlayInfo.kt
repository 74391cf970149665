/*
 * Describes one overlay by name and layer, with an Int checked state.
 */
package com.garverel.farwide.screens.viewmodels

data class OverlayInfo (
    val overlayName: String = "",
    var isChecked: Int = 0,
    val layerName: String? = ""
)
