/*
 * A tap invokes the adapter's discoverGroupsClickCallback with a fixed string tag; if it is null,
 * nothing happens.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class DiscoverGroupsClick(private val holder: NewGroupFragAdapter.View1ViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.discoverGroupsClickCallback?.invoke("Discover")
    }
}
