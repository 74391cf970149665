/*
 * Sends feedData and the position captured at construction to viewAllCommentClickCallback; the
 * position is not recomputed at click time, and a null callback does nothing.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1ViewAllComment2Listener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedData: JsonObject,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.viewAllCommentClickCallback?.invoke(feedData, position)
    }
}
