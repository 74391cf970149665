/*
 * Passes a click to the adapter's areaCardClickCallback with the captured areaInfo; when that
 * callback is null, the click does nothing.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1AreaCardListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val areaInfo: JsonObject
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.areaCardClickCallback?.invoke(areaInfo)
    }
}
