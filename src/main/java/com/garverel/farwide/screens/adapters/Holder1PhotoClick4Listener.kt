package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1PhotoClick4Listener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedMediaList: ArrayList<JsonObject>
): View.OnClickListener {
    /**
     * Index 2 needs at least three items in the list. For example, four items open at 0 and three
     * items open at 2.
     */
    override fun onClick(view: View?) {
        // More than three media: open at the first item, otherwise at the third
        if (feedMediaList.size > 3){
            holder.adapter.photoClickCallback?.invoke(feedMediaList, 0)
        } else {
            holder.adapter.photoClickCallback?.invoke(feedMediaList, 2)
        }
    }
}
