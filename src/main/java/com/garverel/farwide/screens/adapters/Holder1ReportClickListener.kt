/*
 * Passes the captured feedData to the adapter's reportButtonClickCallback on click; the safe call
 * skips the click when that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1ReportClickListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedData: JsonObject
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.reportButtonClickCallback?.invoke(feedData)
    }
}
