/*
 * Hands the media list to the adapter's photoClickCallback with start index 1, the second item;
 * the call is skipped when unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class PhotoAtOneClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedMediaList: ArrayList<JsonObject>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.photoClickCallback?.invoke(feedMediaList, 1)
    }
}
