/*
 * Relays a share tap on an event to the adapter's feedShareCallback with the event JSON; the call
 * is skipped when no callback is set.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class EventShareClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder2,
    private val eventData: JsonObject
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedShareCallback?.invoke(eventData)
    }
}
