package com.garverel.farwide.screens.adapters

import android.view.View

/**
 * Forwards the full media list, not a single item, with index 1.
 */
class Holder1PhotoClick3Listener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedMediaList: ArrayList<Any?>
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.photoClickCallback?.invoke(feedMediaList, 1)
    }
}
