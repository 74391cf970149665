/*
 * Forwards eventData and the position captured at construction to the adapter's
 * eventClickCallback, which is invoked without a safe call, so it must be non-null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder2EventClickListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder2,
    private val eventData: JsonObject,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.eventClickCallback.invoke(eventData, position)
    }
}
