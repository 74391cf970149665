package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import com.garverel.farwide.R

/**
 * Follows the join request sent from the group page: on success the group info and the user's
 * group mapping are fetched again, so the page redraws for a member, and the user's pending
 * requests, whose answer turns the button to Pending when the join awaits the admin's approval.
 */
class GroupJoinResponseObserver(private val fragment: FeedGroupDetailFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            if (fragment.feedViewModel.joinGroupStatus) {
                fragment.feedViewModel.sendGetGroupInfoRequestToServer(fragment.groupID)
                fragment.feedViewModel.sendGetUserGroupMappingRequestToServer()
                fragment.feedViewModel.sendGetUserPendingGroupActivitiesRequestToServer()
            } else {
                Toast.makeText(fragment.requireContext(), fragment.resources.getString(R.string.share_something_went_wrong), Toast.LENGTH_LONG).show()
            }
            fragment.progressBar.visibility = View.GONE
            fragment.overlayView.visibility = View.GONE
        }
    }
}
