/*
 * Shows photo thumbnails from a list of JSON objects, loading each object's "url" into a recycled
 * row with Picasso. When the adapter is built with isAlbum set, every row also shows an album
 * badge. Taps and long taps pass the row's object and its bind-time position to optional
 * callbacks, and either callback may be null.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.garverel.farwide.R
import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonObject

class UserPhotosPreviewRecyclerAdapter(
    private val context: Context,
    private val isAlbum: Boolean,
    private val photoThumbNailsList: ArrayList<JsonObject>,
    private val itemClickCallback: ((JsonObject, position: Int) -> (Unit))?,
    private val itemLongClickCallback: ((JsonObject, position: Int) -> (Unit))?
) : RecyclerView.Adapter<UserPhotosPreviewRecyclerAdapter.ViewHolder>() {


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivThumbNail: ImageView = view.findViewById(R.id.ivThumbNail)
        val ivAlbumIcon: ImageView = view.findViewById(R.id.ivalbumIcon)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.user_photos_recycler_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return photoThumbNailsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val thumbNailData = photoThumbNailsList[position]
        var url = Util.getStringFromJsonObject(thumbNailData, "url")
        if(!url.startsWith("https:",true))
            url = "https:$url"

        Picasso.get().load(url).into(holder.ivThumbNail)

        // Both branches set visibility because holders are reused, so each bind must overwrite the
        // state left by the previous row.
        if (isAlbum)
            holder.ivAlbumIcon.visibility = View.VISIBLE
        else
            holder.ivAlbumIcon.visibility = View.GONE

        holder.itemView.setOnClickListener {
            itemClickCallback?.invoke(thumbNailData, position)
        }

        // Returning true marks the long press as handled, so releasing the finger does not also
        // fire the click listener.
        holder.itemView.setOnLongClickListener {
            itemLongClickCallback?.invoke(thumbNailData, position)
            true
        }

    }
}
