/*
 * Hands the media list to the adapter's photoClickCallback with start index 0, the first item;
 * nothing happens when the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class PhotoAtZeroClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedMediaList: ArrayList<JsonObject>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.photoClickCallback?.invoke(feedMediaList, 0)
    }
}
