/*
 * Passes the feed JsonObject together with the holder's ivFeedComment view to the adapter's report
 * callback on tap, and does nothing if the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View2ReportButtonClickListener8(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedData: JsonObject
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.reportButtonClickCallback?.invoke(feedData, holder.ivFeedComment)
    }
}
