package com.garverel.farwide.screens.adapters

import android.view.View

internal class PhotoAtOneAgainClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedMediaList: ArrayList<*>
) : View.OnClickListener {
    /**
     * Same call as PhotoAtOneClickListener: index 1, skipped while photoClickCallback is null.
     */
    override fun onClick(view: View?) {
        holder.adapter.photoClickCallback?.invoke(feedMediaList, 1)
    }
}
