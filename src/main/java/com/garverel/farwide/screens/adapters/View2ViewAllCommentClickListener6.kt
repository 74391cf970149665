/*
 * Passes the feed JsonObject and the adapter position fixed at construction to the
 * view-all-comments callback, the same call that View2ViewAllCommentClickListener14 makes.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View2ViewAllCommentClickListener6(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedData: JsonObject,
    private val position: Int,
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.viewAllCommentClickCallback?.invoke(feedData, position)
    }
}
