/*
 * On tap, passes the stored invite JsonObject to the adapter's tvInviteUserNameClickCallback; if
 * that callback is null, the tap does nothing.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class InviteUserNameClick10(private val holder: NewGroupFragAdapter.View1ViewHolder, private val inviteData: JsonObject) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.tvInviteUserNameClickCallback?.invoke(inviteData)
    }
}
