package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class View2PhotoClickListener4(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedMediaList: ArrayList<JsonObject>
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Start index depends on list size: more than 3 items give 0 (the view-all tile), 3 items give 2.
        if (feedMediaList.size > 3) {
            holder.adapter.photoClickCallback?.invoke(feedMediaList, 0)
        } else {
            holder.adapter.photoClickCallback?.invoke(feedMediaList, 2)
        }
    }
}
