/*
 * On tap, passes the invite JsonObject captured at construction to tvInviteUserNameClickCallback;
 * if that callback is null, nothing happens.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class InviteUserNameClick19(private val holder: NewGroupFragAdapter.View1ViewHolder, private val inviteData: JsonObject) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.tvInviteUserNameClickCallback?.invoke(inviteData)
    }
}
