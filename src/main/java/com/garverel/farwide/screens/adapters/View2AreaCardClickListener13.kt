/*
 * Passes the area JsonObject captured when the row was bound to the adapter's area-card callback
 * on tap, and does nothing if the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View2AreaCardClickListener13(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val areaInfo: JsonObject
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.areaCardClickCallback?.invoke(areaInfo)
    }
}
