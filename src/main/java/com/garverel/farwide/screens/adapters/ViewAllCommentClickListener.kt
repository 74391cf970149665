/*
 * Relays a view-all-comments tap from a ViewHolder1 to viewAllCommentClickCallback with the feed
 * JSON and stored position; nothing happens when unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class ViewAllCommentClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedData: JsonObject,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.viewAllCommentClickCallback?.invoke(feedData, position)
    }
}
