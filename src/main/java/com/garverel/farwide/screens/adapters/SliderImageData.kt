/*
 * Holds one slider entry's integer image id, heading and caption.
 */
package com.garverel.farwide.screens.adapters

data class SliderImageData(
    val imageId: Int,
    val captionHeading: String,
    val caption: String
)
