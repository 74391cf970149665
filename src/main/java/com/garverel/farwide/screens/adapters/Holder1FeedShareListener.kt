/*
 * Passes a click to the adapter's feedShareCallback with the captured feedData; a null callback
 * makes the click do nothing.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1FeedShareListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedData: JsonObject
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.feedShareCallback?.invoke(feedData)
    }
}
