/*
 * On click, closes the event share sheet and opens the feed screen's share confirmation popup with
 * "FRIENDS" as the destination.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.Util
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject

class SharePostEventFriendsClickListener(val fragment: FeedHomeFragment, val dialog: BottomSheetDialog,
                                         val feedId: Ref.ObjectRef<String>, val eventName: String,
                                         val startTime: String, val endTime: String, val feedJson: JsonObject): View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        // feedId is read through its Ref only now, at click time. Raw start and end times become
        // slot captions through Util before being passed on.
        fragment.showShareFBConfirmPopup(feedId.element, eventName,
            Util.getEventSlotTimeCaption(startTime),
            Util.getEventSlotTimeCaption(endTime), feedJson,
            "FRIENDS")
    }
}
