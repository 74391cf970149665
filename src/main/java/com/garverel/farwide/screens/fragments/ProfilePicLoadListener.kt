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
 * When the profile pic load fails, the user initials are made visible instead.
 */
class ProfilePicLoadListener internal constructor(private val ivUserPic: ImageView,
                                                  private val tvUserInitials: TextView) : RequestListener<Drawable> {
    /**
     * Returning true marks the failure as handled, so Glide does not pass it on to the target's
     * own failure handling.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?,
                              isFirstResource: Boolean): Boolean {
        // GONE rather than INVISIBLE frees the image's layout space for the initials.
        ivUserPic.visibility = View.GONE
        tvUserInitials.visibility = View.VISIBLE
        return true
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                 dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        // return false to allow image to be loaded into the ImageView
        return false
    }
}
