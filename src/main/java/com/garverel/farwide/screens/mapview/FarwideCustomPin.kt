/*
 * Holds one map pin's name, sequence, string coordinates, icon bitmap with its id, and creation
 * time.
 */
package com.garverel.farwide.screens.mapview

import android.graphics.Bitmap

/**
 * Only collectionSeq and notesJson are var, so only those two can change after the pin is built.
 */
data class FarwideCustomPin(
    val pinName: String,
    val pinSeq:String,


    val latitude: String,
    val longitude: String,

    val pinIconBitmap: Bitmap,
    val bitmapId: String,

    val createTime: String,

    var collectionSeq: String,
    var notesJson: String

)
