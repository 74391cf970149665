/*
 * Passes the captured sharedFeed object to the holder's adapter feedHeaderClickCallback on click;
 * the click does nothing while that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder2FeedHeaderListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder2,
    private val sharedFeed: JsonObject
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedHeaderClickCallback?.invoke(sharedFeed)
    }
}
