/*
 * A Glide listener that sorts a loaded photo as portrait, landscape or square and, for the image
 * at index 0, tells NewGroupFragAdapter which layout to load. The result is written into the
 * shared photoType reference as "p" or "l", so the code that created the listener can read it
 * after the load. A square result leaves that reference unchanged.
 */
package com.garverel.farwide.screens.adapters

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import kotlin.jvm.internal.Ref

class PhotoLoadListener(
     private val adapter: NewGroupFragAdapter,
     private val photoType: Ref.ObjectRef<String>,
     private val imageIndex: Int,
     private val holder: View,
     private val iv: ImageView,
): RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {

        // Returning true marks the failure as handled, so Glide does not pass it on to the target.
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // Compares the width and height the target reports, and only index 0 changes the holder's
        // layout.
        target?.getSize { width, height ->
            if(height > width){ // It's portrait
                photoType.element = "p"
                if(imageIndex == 0) adapter.loadPortraitView(holder)
            } else if(height < width){ // It's Landscape
                photoType.element = "l"
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                if(imageIndex == 0) adapter.loadLandscapeView(holder)
            } else { // It's Square
                if(imageIndex == 0) {
                    adapter.loadPortraitView(holder)
                }
            }
        }
        return false
    }
}
