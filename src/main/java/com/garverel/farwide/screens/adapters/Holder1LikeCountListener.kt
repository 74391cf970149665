/*
 * Hands the captured feedId to the adapter's likeCountCallback on click; the safe call skips it
 * when the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class Holder1LikeCountListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedId: String
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.likeCountCallback?.invoke(feedId)
    }
}
