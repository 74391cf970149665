/*
 * Relays a shared-feed header tap from a ViewHolder2 to the adapter's feedHeaderClickCallback with
 * the shared-feed JSON; skipped when unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class SharedFeedHeaderClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder2,
    private val sharedFeed: JsonObject
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedHeaderClickCallback?.invoke(sharedFeed)
    }
}
