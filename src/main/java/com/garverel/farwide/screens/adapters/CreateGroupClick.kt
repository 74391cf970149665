/*
 * A tap invokes the adapter's createGroupClickCallback with a fixed string tag; a null callback
 * ignores it.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class CreateGroupClick(private val holder: NewGroupFragAdapter.View1ViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.createGroupClickCallback?.invoke("CreateGroup")
    }
}
