/*
 * Checks that a group name under three letters brings up an alert and that the server's list of
 * groups the user owns never gains that name, with GroupsHost holding the fragment and its feed
 * view model.
 */
package com.garverel.farwide.screens.fragments

import android.widget.EditText
import android.view.View
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateGroupFragmentTest {
    @Before
    fun signIn() {
        TestBackend.signIn()
    }

    private fun ownedGroupNames(host: GroupsHost): List<String> {
        // Asks for the user's groups near a fixed point. The result is read when
        // userGroupsInfoReceivedFlag turns true, and the quotes around each JSON name string are
        // trimmed before comparing.
        host.feed.sendGetUserGroupsInfoRequestToServer(38.5f, -106.9f)
        var names: List<String>? = null
        host.feed.userGroupsInfoReceivedFlag.observeForever { if (it) names = host.feed.userOwnedGroupInfoList.map { g -> g["name"].toString().trim('"') } }
        TestBackend.waitUntil { names != null }
        return names!!
    }

    /** F2 rule: a name shorter than three letters is refused before anything is sent. */
    @Test
    fun shortGroupNameIsRefused() {
        val host = GroupsHost(CreateGroupFragment())
        host.activity.findViewById<EditText>(R.id.etGroupName).setText("Ab")
        host.activity.findViewById<MaterialButton>(R.id.btnCreateGroup).performClick()
        TestBackend.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The alert alone does not show that nothing reached the server, so the owned groups are
        // fetched and checked as well.
        assertTrue(ownedGroupNames(host).none { it == "Ab" })
    }
}
