/*
 * Sends eventData and the position captured at construction to viewAllCommentClickCallback; the
 * position is not re-read on click, and a null callback does nothing.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder2ViewAllComment2Listener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder2,
    private val eventData: JsonObject,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.viewAllCommentClickCallback?.invoke(eventData, position)
    }
}
