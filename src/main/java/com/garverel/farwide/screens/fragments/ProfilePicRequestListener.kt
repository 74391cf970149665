package com.garverel.farwide.screens.fragments

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * A custom listener for the [RequestListener] interface to check for
 * errors when loading the user's profile picture through Glide.
 * Handle the case of a failed load by hiding the [ImageView] displaying
 * the user's profile picture and subsequently displaying the
 * corresponding [TextView] holding the user's initials.
 *
 * @property ivUserPic The [ImageView] displaying the user's profile picture.
 * @property tvUserInitials The [TextView] displaying the user's initials.
 */
class ProfilePicRequestListener(
    private val ivUserPic: ImageView,
    private val tvUserInitials: TextView
) : RequestListener<Drawable> {

    /**
     * Hide the [ivUserPic] and display the hidden [tvUserInitials]
     *
     * @param e The [GlideException] if any when the load fails.
     * @param model The model being loaded.
     * @param target The [Target].
     * @param isFirstResource If this is the first resource.
     * @return Always true, so the failure counts as handled.
     */
    override fun onLoadFailed(
        e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
    ): Boolean {
        // GONE rather than INVISIBLE, so the image gives up its space and the initials take its
        // place.
        ivUserPic.visibility = View.GONE
        tvUserInitials.visibility = View.VISIBLE
        // Returning true tells Glide the failure is handled, so it does not pass the failure on to
        // the target.
        return true
    }

    /**
     * Called on successful loading of the user's profile picture.
     *
     * @return Boolean that is always false.
     */
    override fun onResourceReady(
        resource: Drawable?, model: Any?, target: Target<Drawable>?,
        dataSource: DataSource?, isFirstResource: Boolean
    ): Boolean {
        // Returning false lets Glide set the loaded drawable on the target as usual.
        return false
    }
}
