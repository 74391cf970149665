/*
 * Relays a tap on an area card to the adapter's areaCardClickCallback with the area JSON given at
 * construction; nothing happens if the callback is unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class AreaCardClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val areaInfo: JsonObject
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.areaCardClickCallback?.invoke(areaInfo)
    }
}
