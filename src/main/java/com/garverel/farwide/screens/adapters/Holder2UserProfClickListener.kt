/*
 * Forwards userId and the position fixed when the listener was built to userProfClickCallback;
 * there is no null check, so the callback is always invoked.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class Holder2UserProfClickListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder2,
    private val userId: String,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.userProfClickCallback.invoke(userId, position)
    }
}
