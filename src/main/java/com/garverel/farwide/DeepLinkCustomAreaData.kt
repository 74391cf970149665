/*
 * Bundles five string fields about a marker into one comparable value.
 */
package com.garverel.farwide

data class DeepLinkCustomAreaData(
    val markerName:String,
    val points:String,
    val createdTime:String,
    val cardType:String,
    val markerType:String
)
