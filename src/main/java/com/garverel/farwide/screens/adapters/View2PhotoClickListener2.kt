/*
 * Passes the whole media list with start index 1 to the adapter's photo callback on tap, and does
 * nothing if the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class View2PhotoClickListener2(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedMediaList: ArrayList<JsonObject>
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.photoClickCallback?.invoke(feedMediaList, 1)
    }
}
