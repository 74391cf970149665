/*
 * Binds a nullable list of JSON feed entries into preview cards, and each card gets only the
 * entry's name from the "name" field. A null list counts as empty. loadFeedPhotos loads photo URLs
 * with Picasso into the card's three image views in order, and makes the first view fill its
 * parent when exactly one photo is given.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.garverel.farwide.R
import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

class FeedHomeRecyclerAdapter(private val context: Context, private val feedsList: ArrayList<JsonObject>?) : RecyclerView.Adapter<FeedHomeRecyclerAdapter.ViewHolder>() {
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvUserName: TextView = v.findViewById(R.id.tvUserName)
        /**
         * The order matters: loadFeedPhotos fills index 0, then 1, then 2.
         */
        val feedPhotoViews: Array<ImageView> = arrayOf(
            v.findViewById(R.id.ivFeedPhoto1),
            v.findViewById(R.id.ivFeedPhoto2),
            v.findViewById(R.id.ivFeedPhoto3))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rv: View = LayoutInflater.from(context).inflate(R.layout.feed_preview_card_layout, parent, false)
        return ViewHolder(rv)
    }

    /**
     * A null list gives 0 rows, so onBindViewHolder is never called for it.
     */
    override fun getItemCount() = feedsList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val singleUserDataInArr = feedsList?.get(position)
        if(singleUserDataInArr!=null) {
            holder.tvUserName.text = Util.fromHtml(Util.getStringFromJsonObject(singleUserDataInArr, "name"))
            Timber.e("creating feed entry $position")
        }
    }

    /**
     * Loads at most three photos. With five URLs, i reaches 3 after the third load and the loop
     * breaks, so the last two are skipped. Views with no URL keep their current visibility.
     */
    private fun loadFeedPhotos(holder: ViewHolder, feedPhotos: Array<String>) {
        var i = 0
        for(feedPhoto in feedPhotos) {
            holder.feedPhotoViews[i].visibility = View.VISIBLE
            Picasso.get().load(feedPhoto).into(holder.feedPhotoViews[i++])
            if(i == holder.feedPhotoViews.size)
                break
        }
        // This tests the number of URLs passed, not the number loaded; one URL stretches view 0 to
        // MATCH_PARENT in both directions by changing its layout params in place.
        if(feedPhotos.size == 1) {
            val photoLayoutParams: ConstraintLayout.LayoutParams = holder.feedPhotoViews[0].layoutParams as ConstraintLayout.LayoutParams
            photoLayoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            photoLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        }
    }
}
