/*
 * Relays a report tap to the adapter's reportButtonClickCallback with the feed JSON captured at
 * construction; nothing happens when the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class ReportClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedData: JsonObject
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.reportButtonClickCallback?.invoke(feedData)
    }
}
