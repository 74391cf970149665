/*
 * Passes the captured media list to the adapter's photoClickCallback with start index 0; the click
 * does nothing while that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1PhotoClick1Listener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedMediaList: ArrayList<JsonObject>
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.photoClickCallback?.invoke(feedMediaList, 0)
    }
}
