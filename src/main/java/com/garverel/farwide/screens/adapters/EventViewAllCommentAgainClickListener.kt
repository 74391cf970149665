/*
 * Relays a tap to the adapter's viewAllCommentClickCallback with the event JSON and the position
 * stored at construction, making the same call as EventViewAllCommentClickListener.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class EventViewAllCommentAgainClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder2,
    private val eventData: JsonObject,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.viewAllCommentClickCallback?.invoke(eventData, position)
    }
}
