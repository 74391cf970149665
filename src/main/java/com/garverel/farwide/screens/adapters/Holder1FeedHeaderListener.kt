/*
 * Passes the captured sharedFeed object to the adapter's feedHeaderClickCallback on click; the
 * click does nothing if that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1FeedHeaderListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val sharedFeed: JsonObject
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedHeaderClickCallback?.invoke(sharedFeed)
    }
}
