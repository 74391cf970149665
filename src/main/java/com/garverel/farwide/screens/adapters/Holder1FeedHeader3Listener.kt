/*
 * Sends the captured feedData to the adapter's feedHeaderClickCallback on click; the safe call
 * means a null callback leaves the click unhandled.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1FeedHeader3Listener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedData: JsonObject
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedHeaderClickCallback?.invoke(feedData)
    }
}
