/*
 * Opens a tapped member's profile by passing the member's ID to the fragment's feed view model.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.garverel.farwide.Util

class MembersBindClickListener(private val membersGroupieClass: FeedGroupAboutFragment.MembersGroupieClass) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Reads user_id from the row's member JSON, with an empty string if the key is absent.
        val data = Util.getStringFromJsData(membersGroupieClass.memberData.jsonObject, arrayListOf("user_id"), "")
        membersGroupieClass.fragment.feedViewModel.setClickedUserFromFollowingWithUserID(data)
    }
}
