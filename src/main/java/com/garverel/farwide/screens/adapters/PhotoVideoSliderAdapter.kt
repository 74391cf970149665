/*
 * Fills a horizontal slider of photo or video thumbnails from a list of PhotoVideoThumbNail items.
 * Each row shows either a remote image loaded by Picasso, an in-memory bitmap, or a placeholder
 * drawable, in that order of preference. A tap and a long press each pass the item and its
 * bind-time position to their own optional callbacks.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.garverel.farwide.R
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail

class PhotoVideoSliderAdapter(
    private val context: Context,
    private val photoVideoThumbNailsList: ArrayList<PhotoVideoThumbNail>,
    private val itemClickCallback: ((PhotoVideoThumbNail,Int) -> Unit)?,
    private val itemLongClickCallback: ((PhotoVideoThumbNail,Int) -> Unit)?
) : RecyclerView.Adapter<PhotoVideoSliderAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view= LayoutInflater.from(context).inflate(R.layout.photo_video_slider_item,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return photoVideoThumbNailsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get the current data item
        val thumbNailData = photoVideoThumbNailsList[position]

        // A non-empty imageUrl takes priority over imageBitMap, even when both are set.
        if (!thumbNailData.imageUrl.isNullOrEmpty()) {
            val thumbNailUrl=if (!thumbNailData.imageUrl!!.startsWith("https:")) "https:"+thumbNailData.imageUrl else thumbNailData.imageUrl
            // Picasso loads asynchronously, so the progress bar is hidden at once rather than when
            // the image arrives.
            Picasso
                .get()
                .load(thumbNailUrl)
                .into(holder.ivThumbNail)
            holder.progressBar.visibility=View.GONE
        }else{
            if (thumbNailData.imageBitMap != null) {
                holder.progressBar.visibility=View.VISIBLE
                holder.ivThumbNail
                    .setImageBitmap(thumbNailData.imageBitMap)
            }else{
                // Used when there is neither a URL nor a bitmap.
                holder.ivThumbNail.setImageResource(R.drawable.image)
                holder.progressBar.visibility=View.GONE
            }
        }

        holder.itemView.setOnClickListener {
            itemClickCallback?.invoke(thumbNailData,position)
        }

        holder.itemView.setOnLongClickListener {
            itemLongClickCallback?.invoke(thumbNailData,position)
            // Returning true consumes the long press, so the click listener does not also fire for
            // the same gesture.
            return@setOnLongClickListener true
        }
    }

    class ViewHolder(view:View): RecyclerView.ViewHolder(view){
        val ivThumbNail=view.findViewById<ImageView>(R.id.ivThumbNail)
        val progressBar=view.findViewById<ProgressBar>(R.id.loading)
    }
}
