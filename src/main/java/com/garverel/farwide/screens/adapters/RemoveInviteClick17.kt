/*
 * On tap, passes the stored index, not the holder's current position, to
 * btnRemoveInviteClickCallback; a null callback ignores the tap.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class RemoveInviteClick17(private val holder: NewGroupFragAdapter.View1ViewHolder, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.btnRemoveInviteClickCallback?.invoke(index)
    }
}
