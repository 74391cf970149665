/*
 * Forwards eventData and the position fixed when the listener was built to
 * viewAllCommentClickCallback; the safe call skips the click when that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder2ViewAllCommentListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder2,
    private val eventData: JsonObject,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.viewAllCommentClickCallback?.invoke(eventData, position)
    }
}
