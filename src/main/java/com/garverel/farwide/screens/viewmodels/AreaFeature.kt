/*
 * Holds one named feature and its value; both are nullable and default to empty.
 */
package com.garverel.farwide.screens.viewmodels

data class AreaFeature(
    val featureName: String? = "",
    val featureValue: String? = ""
)
