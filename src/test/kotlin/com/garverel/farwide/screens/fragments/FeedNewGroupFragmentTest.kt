package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedNewGroupFragmentTest {
    @Before
    fun signIn() {
        TestBackend.signIn()
    }

    private fun openGroupsTab(): Pair<GroupsHost, RecyclerView> {
        val host = GroupsHost(FeedNewGroupFragment.newInstance())
        // what FeedNavFragment sends when the Feed tab opens
        host.feed.sendGetRecentGroupFeedsRequestToServer("")
        host.feed.sendGetRecentSuggessionsFeedsRequestToServer("false")
        host.feed.sendGetRecentPendingInviteRequestToServer()
        host.feed.sendGetUserGroupsInfoRequestToServer(38.5f, -106.9f)
        val list = host.activity.findViewById<RecyclerView>(R.id.groupsFeedsRecyclerNew)
        TestBackend.waitUntil { host.layout(list).findViewById<View>(R.id.myGroupsContainer)?.visibility == View.VISIBLE }
        return host to list
    }

    /** F1: a user who owns a group sees the my-groups section, and My Groups opens that sheet. */
    @Test
    fun groupsHomeLeadsToMyGroups() {
        val (host, list) = openGroupsTab()
        assertEquals(View.GONE, list.findViewById<View>(R.id.createGroupContainer).visibility)
        val myGroups = host.sheet(Util.FarwideBottomSheets.FEED_MY_GROUPS_BOTTOMSHEET)
        list.findViewById<View>(R.id.btnMyGroups).performClick()
        TestBackend.waitUntil { myGroups.state == BottomSheetBehavior.STATE_EXPANDED }
    }

    /** F12: the add-post button of the groups home opens the choose-a-group sheet. */
    @Test
    fun addPostFromGroupsHomeOpensChooseAGroup() {
        val (host, list) = openGroupsTab()
        val choose = host.sheet(Util.FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET)
        list.findViewById<View>(R.id.btnAddNewPost).performClick()
        TestBackend.waitUntil { choose.state == BottomSheetBehavior.STATE_EXPANDED }
    }
}
