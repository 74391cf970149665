/*
 * Passes a click to the adapter's feedHeaderClickCallback with the feedData captured at
 * construction; the click does nothing while that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1FeedHeader2Listener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedData: JsonObject
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedHeaderClickCallback?.invoke(feedData)
    }
}
