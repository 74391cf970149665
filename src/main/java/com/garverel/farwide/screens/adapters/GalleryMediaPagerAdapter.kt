/*
 * Shows a list of image URIs as pages, one per item, loading each into a centre-cropped ImageView
 * through Glide.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.garverel.farwide.R

class GalleryMediaPagerAdapter(
    private val mContext: Context,
    private val listOfImages: List<Uri>
) : RecyclerView.Adapter<GalleryMediaPagerAdapter.GalleryViewHolder>() {

    var state  = View.VISIBLE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        return GalleryViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.gallery_media_item_layout,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return listOfImages.size
    }

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        val imageUri = listOfImages[position]

        // The loader drawable is requested as a thumbnail, so it fills the view until the full
        // image at imageUri arrives. Rebinding a recycled holder to a new request replaces the
        // earlier one.
        GlideApp.with(mContext).load(imageUri).centerCrop()
            .thumbnail(GlideApp.with(mContext).load(R.drawable.farwide_loader_s)).into(holder.imageView)

        holder.imageView.setOnClickListener {

        }

    }

    /**
     * Holds the single ImageView found in gallery_media_item_layout.
     */
    class GalleryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_viewpager)
    }

}
