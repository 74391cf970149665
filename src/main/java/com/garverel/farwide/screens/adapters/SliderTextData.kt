/*
 * Holds one slider entry's heading and caption text, with no image.
 */
package com.garverel.farwide.screens.adapters

data class SliderTextData(
    val captionHeading: String,
    val caption: String
)
