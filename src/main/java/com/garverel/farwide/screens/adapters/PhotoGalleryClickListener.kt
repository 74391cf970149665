package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class PhotoGalleryClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedMediaList: ArrayList<JsonObject>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // More than three items opens at index 0; three or fewer opens the third item, index 2.
        if (feedMediaList.size > 3) {
            holder.adapter.photoClickCallback?.invoke(feedMediaList, 0)
        } else {
            holder.adapter.photoClickCallback?.invoke(feedMediaList, 2)
        }
    }
}
