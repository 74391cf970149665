/*
 * Relays a profile tap to userProfClickCallback with the user id and stored position, called
 * directly without a null check.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

internal class UserProfileAgainClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder2,
    private val userID: String,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.userProfClickCallback.invoke(userID, position)
    }
}
