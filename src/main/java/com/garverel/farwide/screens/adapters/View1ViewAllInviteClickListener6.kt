/*
 * Sends the fixed tag "ViewAllInvite" to the adapter's view-all-invite callback when tapped, and
 * does nothing if that callback is unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class View1ViewAllInviteClickListener6(private val holder: NewGroupFragAdapter.View1ViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.viewAllInviteClickCallback?.invoke("ViewAllInvite")
    }
}
