/*
 * Hands the invite JsonObject captured at construction to the adapter's invite user-name callback
 * on tap, and does nothing if the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View1TvInviteUserNameClickListener9(
    private val holder: NewGroupFragAdapter.View1ViewHolder,
    private val inviteData: JsonObject
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.tvInviteUserNameClickCallback?.invoke(inviteData)
    }
}
