/*
 * Acts as a (String) -> Unit response handler that parses the server reply and branches on
 * errorCode. Any code other than 0, including the -1 used when the field is missing, shows a toast
 * and logs errorMsg. Either way, the progress bar and overlay are hidden last.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.garverel.farwide.R
import com.garverel.farwide.Util
import timber.log.Timber

/**
 * Reply to accepting an invitation on the group page: the join/reject buttons go away and the
 * group, its posts and the pending invitations are fetched again.
 */
class ApproveRequestCallback(private val fragment: FeedGroupDetailFragment) : (String) -> Unit {
    override fun invoke(response: String) {
        val responseJson = Util.convertStringToJson(response)
        // A reply with no errorCode reads as -1 and takes the failure branch.
        val errorCode: Int = Util.getIntFromJsData(responseJson, "errorCode", -1)
        if (errorCode == 0) {
            // Cleared so the page no longer treats itself as opened from the invitation screen.
            fragment.navigatedFromInvitationScreen = false
            // requireView and requireContext throw if the fragment has no view or is detached when
            // the reply arrives.
            fragment.requireView().findViewById<ConstraintLayout>(R.id.groupInfoContainer).visibility = View.GONE
            fragment.feedViewModel.sendGetGroupInfoRequestToServer(fragment.groupID)
            fragment.feedViewModel.sendGetUserGroupMappingRequestToServer()
            fragment.feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(fragment.groupID)
            fragment.feedViewModel.sendGetRecentPendingInviteRequestToServer()
        } else {
            Toast.makeText(fragment.requireContext(), fragment.resources.getString(R.string.share_something_went_wrong), Toast.LENGTH_LONG).show()
            Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(responseJson, "errorMsg"))
        }
        // Runs after both branches, so the spinner and overlay clear on success and on failure.
        fragment.progressBar.visibility = View.GONE
        fragment.overlayView.visibility = View.GONE
    }
}
