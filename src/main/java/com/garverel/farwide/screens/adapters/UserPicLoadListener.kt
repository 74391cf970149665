/*
 * A Glide listener that swaps a user's picture for their initials when the picture fails to load.
 */
package com.garverel.farwide.screens.adapters

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class UserPicLoadListener(
    private val ivUserPic: ImageView,
    private val tvUserInitials: TextView
): RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        ivUserPic.visibility = View.GONE
        tvUserInitials.visibility = View.VISIBLE
        // Returning true keeps Glide from handing the failure to the target, since the image view
        // is already hidden.
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // Returning false lets Glide put the loaded image into ivUserPic as usual.
        return false
    }
}
