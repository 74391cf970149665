/*
 * Relays a header tap to the adapter's feedHeaderClickCallback with the captured feed JSON, the
 * same call FeedHeaderClickListener makes, skipped when unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class FeedHeaderThirdClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedData: JsonObject
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedHeaderClickCallback?.invoke(feedData)
    }
}
