/*
 * Forwards a click to the adapter's photoClickCallback with the captured media list and a fixed
 * start index; nothing happens while that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1PhotoClick3Listener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedMediaList: ArrayList<JsonObject>
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.photoClickCallback?.invoke(feedMediaList, 1)
    }
}
