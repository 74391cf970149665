/*
 * On click, closes the event share sheet and asks the feed screen to show its share confirmation
 * popup for this event, with "FB" as the share destination.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.Util
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject

class SharePostEventFbClickListener(val fragment: FeedHomeFragment, val dialog: BottomSheetDialog,
                                    val feedId: Ref.ObjectRef<String>, val eventName: String,
                                    val startTime: String, val endTime: String, val feedJson: JsonObject): View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        // feedId is read through its Ref at click time, so a value assigned after this listener
        // was built is the one sent. Start and end times are converted to slot captions by Util
        // here.
        fragment.showShareFBConfirmPopup(
            feedId.element,
            eventName,
            Util.getEventSlotTimeCaption(startTime),
            Util.getEventSlotTimeCaption(endTime),
            feedJson,
            "FB"
        )
    }

}
