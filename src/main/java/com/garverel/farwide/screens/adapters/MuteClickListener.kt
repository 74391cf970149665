/*
 * Relays a mute tap to the adapter's muteClickCallback with the feed JSON, the stored position and
 * the holder's mute icon, read when clicked.
 */
package com.garverel.farwide.screens.adapters

import android.view.View
import kotlinx.serialization.json.JsonObject

internal class MuteClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedData: JsonObject,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.muteClickCallback?.invoke(feedData, position, holder.ivMute)
    }
}
