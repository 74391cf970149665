/*
 * Relays a header tap to the adapter's feedHeaderClickCallback with the feed JSON given at
 * construction; nothing happens if the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class FeedHeaderAgainClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedData: JsonObject
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedHeaderClickCallback?.invoke(feedData)
    }
}
