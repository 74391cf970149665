/*
 * Shows photo filter previews in a RecyclerView, one row per PhotoFilterThumbNail in the supplied
 * list. Each bind draws the row's ThumbnailItem image, passing it through its Filter when one is
 * set, and marks the row as selected or unselected from its isSelected flag. Tapping the thumbnail
 * hands the ThumbnailItem and the row position to the optional callback. The adapter only reads
 * the list, so whoever changes it or its selection flags must notify the adapter to rebind.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.screens.activities.PhotoFilterThumbNail
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.utils.ThumbnailItem

class PhotoFiltersListAdapter(
    private val context: Context,
    private val filterThumbnailsList: ArrayList<PhotoFilterThumbNail>,
    private val filterClickCallback: ((ThumbnailItem, Int) -> Unit)?
) : RecyclerView.Adapter<PhotoFiltersListAdapter.ThumbnailViewHolder>() {
    /**
     * Position of the row bound most recently; -1 until the first bind. Only setAnimation writes
     * it.
     */
    var lastPosition = -1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.filter_list_items, parent, false)
        return ThumbnailViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filterThumbnailsList.size
    }

    class ThumbnailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titlefilter: TextView = itemView.findViewById(R.id.ivFilter)
        var thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        val selectedFilterFrame: FrameLayout = itemView.findViewById(R.id.selectedFilterFrame)
        val filterViewContainer: FrameLayout = itemView.findViewById(R.id.filterViewContainer)
    }

    override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
        val thumbnailItem= filterThumbnailsList[position].thumbnailItem
        // The selection highlight is set in both branches because recycled holders keep the last
        // row's frame visibility and background colour.
        if (filterThumbnailsList[position].isSelected) {
            holder.selectedFilterFrame.visibility = View.VISIBLE
            holder.filterViewContainer.setBackgroundColor(ContextCompat.getColor(context,
                R.color.fw_green_color
            ))
        }
        else {
            holder.selectedFilterFrame.visibility = View.GONE
            holder.filterViewContainer.setBackgroundColor(ContextCompat.getColor(context,
                R.color.farwideTranslucentBG
            ))
        }

        holder.titlefilter.text = thumbnailItem.filterName
        // A null filter means the unfiltered image is shown as is. Otherwise processFilter runs on
        // every bind, including rebinds after scrolling, so its cost is paid again each time.
        val filter: Filter? = thumbnailItem.filter
        if (filter != null) {
            val image: Bitmap? = thumbnailItem.image
            val filteredImage: Bitmap? = filter.processFilter(image)
            holder.thumbnail.setImageBitmap(filteredImage)
        }else{
            holder.thumbnail.setImageBitmap(thumbnailItem.image)
        }
        holder.thumbnail.scaleType = ImageView.ScaleType.FIT_START
        setAnimation(holder.thumbnail, position)
        // The position is captured when the row is bound, so the callback reports the bind-time
        // index until the row is bound again.
        holder.thumbnail.setOnClickListener {
            filterClickCallback?.invoke(thumbnailItem,position)
        }
    }

    /**
     * Only records the position in lastPosition and leaves the view untouched.
     */
    private fun setAnimation(thumbnail: ImageView, position: Int) {
        lastPosition = position
    }

}
