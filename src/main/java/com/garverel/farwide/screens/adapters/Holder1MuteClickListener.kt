/*
 * Hands feedData, the position fixed when the listener was built (not re-read on click), and the
 * holder's ivMute view to muteClickCallback; a null callback leaves the click unhandled.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

class Holder1MuteClickListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedData: JsonObject,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.muteClickCallback?.invoke(feedData, position, holder.ivMute)
    }
}
