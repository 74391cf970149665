package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupListsTest {
    @Before
    fun signIn() {
        TestBackend.signIn()
    }

    private fun row(host: GroupsHost, list: RecyclerView, nameId: Int, name: String): View {
        var found: View? = null
        TestBackend.waitUntil {
            host.layout(list)
            found = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(nameId)?.text?.toString() == name }
            found != null
        }
        return found!!
    }

    /** F12: choose a group lists the user's groups; picking one marks the new post for that group. */
    @Test
    fun chooseAGroupForANewPost() {
        val host = GroupsHost(ChooseAGroupFragment())
        host.feed.setInitUserGroupsInfo(true)
        val list = host.activity.findViewById<RecyclerView>(R.id.rvMyGroups)
        row(host, list, R.id.tvUserName, "Colorado Elk Hunters").findViewById<View>(R.id.feedCardHeaderLayout).performClick()
        assertTrue(host.feed.isAddPostForGroup.value!!.contains("Colorado Elk Hunters"))
    }
}
