/*
 * Passes userId and the position captured at construction to userProfClickCallback, which is
 * invoked directly, so its type is non-null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class Holder2UserProf2ClickListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder2,
    private val userId: String,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.userProfClickCallback.invoke(userId, position)
    }
}
