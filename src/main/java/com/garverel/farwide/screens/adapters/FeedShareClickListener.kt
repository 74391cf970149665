/*
 * Relays a share tap to the adapter's feedShareCallback with the feed JSON, the same callback
 * EventShareClickListener uses; skipped when unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class FeedShareClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedData: JsonObject
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedShareCallback?.invoke(feedData)
    }
}
