/*
 * Friends option of an event share popup: dismisses it and opens the fragment's confirm popup with
 * type "FRIENDS", which, not being "FB", leads to the chooser share. The id is read from its Ref
 * when clicked.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.Util
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject

class SharePostEventPopupFriendsClickListener3(

    val fragment: MyFeedPostsListFragment,
    val dialog: BottomSheetDialog,
    val feedId: Ref.ObjectRef<String>,
    val eventName: String,
    val startTime: String,
    val endTime: String,
    val feedJson: JsonObject): View.OnClickListener{
    override fun onClick(v: View?) {
        dialog.dismiss()
        fragment.showShareFBConfirmPopup(feedId.element,eventName,Util.getEventSlotTimeCaption(startTime),Util.getEventSlotTimeCaption(endTime),feedJson,"FRIENDS")
    }

}
