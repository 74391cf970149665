/*
 * Relays a tap to the adapter's viewAllCommentClickCallback with the feed JSON and the position
 * stored at construction, skipping the call when the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class ViewAllCommentWithPositionClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedData: JsonObject,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.viewAllCommentClickCallback?.invoke(feedData, position)
    }
}
