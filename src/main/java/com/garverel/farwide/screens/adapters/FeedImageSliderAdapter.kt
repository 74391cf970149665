/*
 * Binds each GalleryPhotoVideoInfo in the given list to a row with a PhotoView, a close button, a
 * play icon and an edit button. Image items are loaded by Glide from their uri and show the edit
 * button. Every other type loads its stored thumbnail bitmap, rotated a quarter turn when its
 * rotation is 3, and shows the play icon once Glide has the picture. Taps on close or edit pass
 * the bound position to the optional callbacks, and the adapter keeps no state beyond the list it
 * was given.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.GalleryPhotoVideoInfo

class FeedImageSliderAdapter(
    private val context: Context,
    private val imagesList: ArrayList<GalleryPhotoVideoInfo>,
    private val closeButtonClickCallback: ((position: Int) -> Unit)? = null,
    private val editImageButtonClickCallback: ((position: Int) -> Unit)? = null
) :
    RecyclerView.Adapter<FeedImageSliderAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once per inflated row, so each bind reuses them instead of
     * searching the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivFeedImage: PhotoView = view.findViewById(R.id.ivFeedImage)
        val ivCloseBtn: ImageView = view.findViewById(R.id.ivCloseBtn)
        val ivPlayButton: ImageView = view.findViewById(R.id.ivPlayButton)
        val btnEditImage: MaterialButton = view.findViewById(R.id.btnEditImage)

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params while leaving RecyclerView to attach it.
        val view =
            LayoutInflater.from(context).inflate(R.layout.feed_image_slider_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    /**
     * Returns a new bitmap turned by angle degrees. createBitmap sizes the result to the rotated
     * bounds, so a 320x240 source turned 90 degrees comes back 240x320, and the true flag filters
     * pixels while transforming.
     */
    fun RotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = imagesList[position]
        // Rows are recycled, so both views are reset on every bind. The play icon stays hidden
        // until a non-image thumbnail has finished loading.
        holder.ivCloseBtn.visibility = View.VISIBLE
        holder.ivPlayButton.visibility = View.GONE
        // Only an image loads from its uri and offers editing. Every other type shows its stored
        // thumbnail bitmap.
        if (item.type == Util.MEDIA_TYPE_IMAGE) {
            holder.btnEditImage.visibility = View.VISIBLE
            holder.ivFeedImage.scaleType = ImageView.ScaleType.CENTER
            GlideApp.with(context).load(item.uri).centerCrop()
                .thumbnail(
                    GlideApp.with(context)
                        .load(R.drawable.farwide_loader)
                )
                .into(holder.ivFeedImage)
        } else {

            holder.btnEditImage.visibility = View.GONE
            holder.ivFeedImage.scaleType = ImageView.ScaleType.CENTER
            var bitmap = item.thumbNailBitmap

            // Rotation value 3 marks a thumbnail that has to be turned upright
            if (bitmap != null && item.rotation ==3) {
                bitmap = RotateBitmap(bitmap, 90f)
            }
            GlideApp.with(context).load(bitmap).listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                ): Boolean {
                    // Returning true tells Glide the failure is handled, so the target's own
                    // failure handling is skipped and the play icon stays hidden.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    holder.ivPlayButton.visibility = View.VISIBLE
                    // Returning false lets Glide still put the drawable into the PhotoView after
                    // the play icon is shown.
                    return false
                }

            }
            ).centerCrop().thumbnail(
                    GlideApp.with(context)
                        .load(R.drawable.farwide_loader))
                .into(holder.ivFeedImage)
        }


        holder.ivCloseBtn.setOnClickListener {
            closeButtonClickCallback?.invoke(position)
        }

        holder.btnEditImage.setOnClickListener {
            editImageButtonClickCallback?.invoke(position)
        }
    }
}
