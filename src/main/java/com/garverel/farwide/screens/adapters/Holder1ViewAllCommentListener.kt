/*
 * Forwards feedData and the position fixed when the listener was built to
 * viewAllCommentClickCallback; when that callback is null, the click has no effect.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1ViewAllCommentListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedData: JsonObject,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.viewAllCommentClickCallback?.invoke(feedData, position)
    }
}
