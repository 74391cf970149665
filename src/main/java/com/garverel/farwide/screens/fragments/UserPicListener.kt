/*
 * Glide request listener that ties an ImageView's visibility to the load: a failure hides the view
 * with GONE, and a ready image shows it again.
 */
package com.garverel.farwide.screens.fragments

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * A picture that cannot be loaded is hidden rather than left blank.
 */
class UserPicListener(private val ivUserPic: ImageView) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        ivUserPic.visibility = View.GONE
        // True tells Glide the failure is handled, so the target's failure handling is skipped.
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        ivUserPic.visibility = View.VISIBLE
        // False lets Glide still set the drawable on the target.
        return false
    }
}
