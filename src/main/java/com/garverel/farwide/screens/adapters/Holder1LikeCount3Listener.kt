/*
 * Passes the captured feedId to the adapter's likeCountCallback on click; the click does nothing
 * if that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class Holder1LikeCount3Listener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedId: String
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.likeCountCallback?.invoke(feedId)
    }
}
