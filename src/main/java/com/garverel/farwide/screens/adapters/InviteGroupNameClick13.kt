/*
 * On a tap of the invite's group name, passes the stored invite JsonObject to
 * tvInviteGroupNameClickCallback; a null callback ignores the tap.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class InviteGroupNameClick13(private val holder: NewGroupFragAdapter.View1ViewHolder, private val inviteData: JsonObject) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.tvInviteGroupNameClickCallback?.invoke(inviteData)
    }
}
