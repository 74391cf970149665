/*
 * Relays a tap on an event to the adapter's eventClickCallback with the event JSON and the
 * position stored at construction, invoking it directly without a null check.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class EventClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder2,
    private val eventData: JsonObject,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.eventClickCallback.invoke(eventData, position)
    }
}
