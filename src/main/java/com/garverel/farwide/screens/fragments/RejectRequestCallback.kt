/*
 * Handles the server's JSON reply to rejecting an invitation: it hides the group page's progress
 * bar and overlay, then closes the page on errorCode 0, or shows a toast and logs errorMsg.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.Toast
import com.garverel.farwide.R
import com.garverel.farwide.Util
import timber.log.Timber

/**
 * Reply to rejecting an invitation on the group page: the page closes, which also fetches the
 * pending invitations again.
 */
class RejectRequestCallback(private val fragment: FeedGroupDetailFragment) : (String) -> Unit {
    override fun invoke(response: String) {
        val responseJson = Util.convertStringToJson(response)
        // The -1 fallback is nonzero, so it takes the failure branch.
        val errorCode: Int = Util.getIntFromJsData(responseJson, "errorCode", -1)
        // Both views are hidden before the branch, so they clear on success and failure alike.
        fragment.progressBar.visibility = View.GONE
        fragment.overlayView.visibility = View.GONE
        if (errorCode == 0) {
            fragment.closeCurrentScreen()
        } else {
            Toast.makeText(fragment.requireContext(), fragment.resources.getString(R.string.share_something_went_wrong), Toast.LENGTH_LONG).show()
            Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(responseJson, "errorMsg"))
        }
    }
}
