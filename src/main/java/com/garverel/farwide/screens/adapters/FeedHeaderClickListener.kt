/*
 * Relays a header tap to the adapter's feedHeaderClickCallback with the shared-feed JSON it was
 * built with; nothing happens when the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class FeedHeaderClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val sharedFeed: JsonObject
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedHeaderClickCallback?.invoke(sharedFeed)
    }
}
