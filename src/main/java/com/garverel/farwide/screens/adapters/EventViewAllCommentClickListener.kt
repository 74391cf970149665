/*
 * Relays a view-all-comments tap on an event to the adapter's viewAllCommentClickCallback with the
 * event JSON and stored position; nothing happens when unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class EventViewAllCommentClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder2,
    private val eventData: JsonObject,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.viewAllCommentClickCallback?.invoke(eventData, position)
    }
}
