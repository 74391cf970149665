package com.garverel.farwide.screens.adapters

import android.view.View

class View2PhotoClickListener1(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedMediaList: ArrayList<*>
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Sends the whole media list with start index 0; skipped without callback.
        holder.adapter.photoClickCallback?.invoke(feedMediaList, 0)
    }
}
