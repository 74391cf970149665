/*
 * Passes the user id and stored position to the adapter's userProfClickCallback, invoked directly
 * with no null check.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

internal class UserProfileClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder2,
    private val userID: String,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.userProfClickCallback.invoke(userID, position)
    }
}
