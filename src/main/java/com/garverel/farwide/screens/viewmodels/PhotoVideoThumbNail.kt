package com.garverel.farwide.screens.viewmodels

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * One photo of a card's slider: a drawable id, a url or a freshly taken bitmap; allowDelete marks
 * photos the signed-in user uploaded. Parcelable, as the photo dialog gets the list in its
 * arguments.
 */
data class PhotoVideoThumbNail(
    val icon: Int,
    val imageUrl: String?,
    val imageBitMap: Bitmap? = null,
    val allowDelete: Boolean = false
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readParcelable(Bitmap::class.java.classLoader),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(icon)
        parcel.writeString(imageUrl)
        parcel.writeParcelable(imageBitMap, flags)
        parcel.writeByte(if (allowDelete) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PhotoVideoThumbNail> {
        override fun createFromParcel(parcel: Parcel): PhotoVideoThumbNail = PhotoVideoThumbNail(parcel)
        override fun newArray(size: Int): Array<PhotoVideoThumbNail?> = arrayOfNulls(size)
    }
}
