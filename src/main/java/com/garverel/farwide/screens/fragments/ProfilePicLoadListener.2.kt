package com.garverel.farwide.screens.fragments

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ProfilePicLoadListener(private val ivUserPic: ImageView, private val tvUserInitials: TextView) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // When the picture fails to load, the initials are shown in its place.
        ivUserPic.visibility = View.GONE
        tvUserInitials.visibility = View.VISIBLE

        // Returning true tells Glide the failure is handled, so it does not apply its own error
        // handling to the target.
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // Returning false lets Glide set the drawable on the target as usual.
        return false
    }
}
