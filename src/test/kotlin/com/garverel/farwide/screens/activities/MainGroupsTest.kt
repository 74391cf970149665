package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.fragments.FeedNewGroupFragment
import com.garverel.farwide.screens.fragments.FeedGroupMemberRequestsFragment
import com.garverel.farwide.screens.mapview.MapFragment
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.stubbackend.reportReasons
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

/** Groups from the app's start (F1-F12): Feed, Groups tab, then the groups home's buttons, My Groups, a group's page and its About. */
@RunWith(RobolectricTestRunner::class)
class MainGroupsTest {
    private lateinit var main: MainActivity

    private fun sheetView(id: Int): View = main.supportFragmentManager.findFragmentById(id)!!.requireView()

    /** The main screen with the map panned to Gunnison, Colorado, then the Feed tab's Groups tab. */
    private fun openGroupsTab(email: String = "hunter@farwide.example", password: String = "hunter123") {
        TestBackend.signIn(email, password)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        TestBackend.waitUntil { map.mapboxMap != null }
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.5458, -106.9253)).zoom(10.0).build()))
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_feed
        TestBackend.waitUntil { true }
        sheetView(R.id.feedsNavFragment).findViewById<TabLayout>(R.id.feedsTabLayout).getTabAt(1)!!.select()
    }

    /** A button of the groups home once its section is shown. */
    private fun homeButton(id: Int): View {
        var button: View? = null
        TestBackend.waitUntil {
            val home = main.findViewById<RecyclerView?>(R.id.groupsFeedsRecyclerNew)
            home?.measure(0, 0); home?.layout(0, 0, 1000, 20000)
            button = home?.findViewById(id)
            button?.isShown == true
        }
        return button!!
    }

    /** The row of a list whose [nameId] text is [name], once laid out (by the test unless [drawn]: as the screen draws it). */
    private fun row(list: RecyclerView, nameId: Int, name: String, drawn: Boolean = false): View {
        var row: View? = null
        TestBackend.waitUntil {
            if (!drawn) { list.measure(0, 0); list.layout(0, 0, 1000, 5000) }
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(nameId)?.text.toString() == name }
            row != null
        }
        return row!!
    }

    /** Scrolls to [v]; whether it is then shown, sized and wholly on screen. */
    private fun wholeOnScreen(v: View): Boolean {
        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
        val seen = Rect()
        return v.isShown && v.height > 0 && v.getGlobalVisibleRect(seen) && seen.width() == v.width && seen.height() == v.height
    }

    /** [v] as a user finds it: shown, sized and, once scrolled to and settled, wholly on screen. */
    private fun assertOnScreen(v: View) = TestBackend.waitUntil { wholeOnScreen(v) }

    /** Taps [v] as a user does: once the screen has settled with it wholly on screen (scrolled to) and finger-sized. */
    private fun tap(v: View) {
        val finger = 24 * v.resources.displayMetrics.density
        TestBackend.waitUntil { wholeOnScreen(v) && v.width >= finger && v.height >= finger }
        TestBackend.tapOnScreen(v)
    }

    /** The user's joined groups, as the backend has them now. */
    private fun joinedNames(): List<String> = joined().keys.toList()

    /** The user's joined (or owned) groups, name to id, as the backend has them now. */
    private fun joined(owned: Boolean = false): Map<String, String> {
        val feed = ViewModelProvider(main)[FeedViewModel::class.java]
        var groups: Map<String, String>? = null
        feed.userGroupsInfoReceivedFlag.observeForever { if (it && groups == null) groups = (if (owned) feed.userOwnedGroupInfoList else feed.userJoinedGroupInfoList).associate { g -> g["name"].toString().trim('"') to g["_id"].toString().trim('"') } }
        groups = null // the flag's current value arrives at once: wait for the answer to this request
        feed.sendGetUserGroupsInfoRequestToServer(38.5f, -106.9f)
        TestBackend.waitUntil { groups != null }
        return groups!!
    }

    @Test
    fun createAGroupFromMyGroups() {
        openGroupsTab()
        homeButton(R.id.btnMyGroups).performClick()
        // the hunter owns a group: the home shows the my-groups section, not the create-a-group prompt
        assertEquals(View.GONE, main.findViewById<View>(R.id.createGroupContainer).visibility)
        sheetView(R.id.feedMyGroupsFragment).findViewById<View>(R.id.ivAddNewPostGroup).performClick()

        val create = sheetView(R.id.createGroupFragment)
        val name = "Gunnison Anglers " + System.nanoTime() % 10000
        val nameField = create.findViewById<EditText>(R.id.etGroupName)
        tap(nameField)
        nameField.setText(name)
        // Private chosen, then Public with its admin-approval box left unchecked
        val privacy = create.findViewById<Spinner>(R.id.groupTypeSpinner)
        val (invites, approval) = create.findViewById<View>(R.id.chkPrivateGroupAllowInvite) to create.findViewById<View>(R.id.chkPublicGroupAdminApproval)
        privacy.setSelection(1); TestBackend.waitUntil { invites.isShown && !approval.isShown }
        privacy.setSelection(0); TestBackend.waitUntil { approval.isShown && !invites.isShown }
        assertOnScreen(approval)
        TestBackend.waitUntil { create.findViewById<View>(R.id.locationSelectedLayout).visibility == View.VISIBLE }
        create.findViewById<View>(R.id.btnCreateGroup).performClick()
        TestBackend.waitUntil(20_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).title == "Group Created" } == true }

        TestBackend.waitUntil { joined(owned = true).contains(name) }
        val group = ViewModelProvider(main)[FeedViewModel::class.java].userOwnedGroupInfoList.first { it["name"].toString().trim('"') == name }
        assertEquals("false", group["admin_approval"].toString())
    }

    /** F3: the angler makes a public group with a large picture, opens it from My Groups, renames it from About's Edit (About then shows it), then deletes it there. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun editAndDeleteAGroup() {
        openGroupsTab("angler@farwide.example", "angler123")
        val picture = ByteArrayOutputStream().also { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        BackendAPIController(BackendApiHandler()).uploadMultipleFeedImages("", mapOf("cmd" to "createFeedGroup", "name" to "Poudre Drifters",
            "location" to """{"city":"Fort Collins","lat":40.58,"lon":-105.08}""", "privacy" to "public"), arrayListOf(picture), "createFeedGroup") {}
        TestBackend.waitUntil { joined(owned = true).contains("Poudre Drifters") }

        homeButton(R.id.btnMyGroups).performClick()
        val owned = sheetView(R.id.feedMyGroupsFragment).findViewById<RecyclerView>(R.id.myGroupsRecycler)
        row(owned, R.id.tvGrpName, "Poudre Drifters").findViewById<View>(R.id.rlParent).performClick()
        val detail = sheetView(R.id.feedGroupDetailFragment)
        TestBackend.waitUntil { (detail.findViewById<ImageView>(R.id.ivGroupPhoto).drawable?.intrinsicWidth ?: 0) > 100 } // the picture, not the placeholder
        assertOnScreen(detail.findViewById(R.id.groupHeaderInfoContainer))
        detail.findViewById<View>(R.id.groupHeaderInfoContainer).performClick()
        val about = sheetView(R.id.feedGroupAboutFragment)
        val edit = about.findViewById<View>(R.id.tvEdit)
        TestBackend.waitUntil { edit.visibility == View.VISIBLE }
        tap(edit)

        val form = sheetView(R.id.createGroupFragment)
        val name = form.findViewById<EditText>(R.id.etGroupName)
        TestBackend.waitUntil { name.text.toString() == "Poudre Drifters" && (form.findViewById<ImageView>(R.id.ivGroupImage).drawable?.intrinsicWidth ?: 0) > 100 }
        tap(name)
        name.setText("Poudre Drift Boaters")
        form.findViewById<EditText>(R.id.etGroupDescription).setText("Drift boats on the Poudre")
        form.findViewById<View>(R.id.btnCreateGroup).performClick()
        TestBackend.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).title == "Group Details Updated" } == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { about.findViewById<TextView>(R.id.tvTitle).text.toString() == "Poudre Drift Boaters" && about.findViewById<TextView>(R.id.tvAboutGroup).text.toString() == "Drift boats on the Poudre" }
        TestBackend.waitUntil { joined(owned = true).contains("Poudre Drift Boaters") }
        // edit mode selects the privacy from code (no row view): the group stays public, joined without approval
        val group = ViewModelProvider(main)[FeedViewModel::class.java].userOwnedGroupInfoList.first { it["name"].toString().trim('"') == "Poudre Drift Boaters" }
        assertEquals("\"public\" false", "${group["privacy"]} ${group["admin_approval"]}")

        edit.performClick()
        TestBackend.waitUntil { name.text.toString() == "Poudre Drift Boaters" }
        form.findViewById<View>(R.id.btnDeleteGroup).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvLeave).performClick()
        TestBackend.waitUntil { !joined(owned = true).contains("Poudre Drift Boaters") }
    }

    /** F12: the groups home's add-post button, a group chosen, a photo posted into it: the group's feed holds the post. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun postIntoAChosenGroup() {
        openGroupsTab()
        homeButton(R.id.btnAddNewPost).performClick()
        row(sheetView(R.id.chooseAGroupFragment).findViewById(R.id.rvMyGroups), R.id.tvUserName, "Colorado Elk Hunters")
            .findViewById<View>(R.id.feedCardHeaderLayout).performClick()
        val screen = sheetView(R.id.addNewPostFragment)
        TestBackend.waitUntil { screen.findViewById<TextView>(R.id.tvGroupNameTitle).text.toString() == "Colorado Elk Hunters" }
        val caption = "Bulls bugling above camp " + System.nanoTime() % 10000
        screen.findViewById<EditText>(R.id.etPostDescription).setText(caption)
        screen.findViewById<View>(R.id.postFromGalleryLayout).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        TestBackend.returnAPhoto(main, picker, "camp.jpg")
        TestBackend.waitUntil { screen.findViewById<View>(R.id.tvShare).isEnabled }
        screen.findViewById<View>(R.id.tvShare).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvPostTypeHunting).performClick()

        val feed = ViewModelProvider(main)[FeedViewModel::class.java]
        TestBackend.waitUntil(20_000) { feed.recentSelectedGroupFeedsList.any { Util.getStringFromJsonObject(it, "caption") == caption } }
    }

    /** F1: a group post shared by a member shows in the groups home as a shared card. */
    @Test
    fun aSharedPostShowsInTheGroupsHome() {
        openGroupsTab("angler@farwide.example", "angler123")
        homeButton(R.id.btnMyGroups)
        val home = FragmentManager.findFragment<FeedNewGroupFragment>(main.findViewById(R.id.groupsFeedsRecyclerNew))
        TestBackend.waitUntil { home.feedsList.any { it != null && Util.getStringFromJsonObject(it, "caption").startsWith("Caddis") } }
        val caddis = home.feedsList.first { it != null && Util.getStringFromJsonObject(it, "caption").startsWith("Caddis") }!!
        var shared: JsonObject? = null
        BackendAPIController(BackendApiHandler()).postFeedRequest("", mapOf("cmd" to "shareFeed", "feed_id" to Util.getStringFromJsonObject(caddis, "_id"), "caption" to "Hatch report"), "shareFeed") {
            shared = Util.getJsonObjectFromJsData(Util.convertStringToJson(it), "data")
        }
        TestBackend.waitUntil { shared != null }
        openGroupsTab("angler@farwide.example", "angler123")
        homeButton(R.id.btnMyGroups)
        val card = row(main.findViewById(R.id.groupsFeedsRecyclerNew), R.id.tvSfUserName, "Sam Angler")
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.sharedFeedCardSubHeaderLayout).visibility)
    }

    /** F11: My Groups' view-all of owned groups lists the hunter's group and opens it; a tap on a member's picture there lists its admins and members (F5). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun viewAllOwnedGroups() {
        openGroupsTab()
        homeButton(R.id.btnMyGroups).performClick()
        tap(sheetView(R.id.feedMyGroupsFragment).findViewById(R.id.tvViewAllOwnedGrps))
        val owned = sheetView(R.id.feedMyOwnedGroupsFragment).findViewById<RecyclerView>(R.id.myGroupsRecyclerOwned)
        row(owned, R.id.tvGrpName, "Colorado Elk Hunters").findViewById<View>(R.id.rlParent).performClick()
        val detail = sheetView(R.id.feedGroupDetailFragment)
        TestBackend.waitUntil { detail.findViewById<TextView>(R.id.tvGroupName).text.toString() == "Colorado Elk Hunters" }
        val pictures = detail.findViewById<RecyclerView>(R.id.groupInvitesRecycler)
        TestBackend.waitUntil { pictures.childCount > 0 }
        tap(pictures.getChildAt(0))
        for (id in listOf(R.id.groupAdminssRecycler, R.id.groupMemberssRecycler)) row(sheetView(R.id.feedGroupMembersFragment).findViewById(id), R.id.tvMemberName, "Dana Hunter")
    }

    /** F4: view all suggested groups, search, ask to join the private one; the guide joins the public one and visits it. */
    @Test
    fun searchAndJoinAGroup() {
        openGroupsTab()
        homeButton(R.id.tvViewAllSuggessted).performClick()
        val discover = sheetView(R.id.feedGroupDiscoverFragment)
        val search = discover.findViewById<EditText>(R.id.etSearchList)
        search.setText("Fly")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        tap(row(discover.findViewById(R.id.feedGroupsListRecycler), R.id.tvGroupName, "Front Range Fly Fishers", drawn = true).findViewById(R.id.btnJoinGroup))
        // the join request sent, the screen reloads the user's pending requests: the group is among them
        val feed = ViewModelProvider(main)[FeedViewModel::class.java]
        TestBackend.waitUntil { feed.getuserPendingGroupActivitiesList().any { it.toString().contains("Front Range Fly Fishers") } }
        // the guide joins the public elk group from Discover; once its row reads Visit, Visit opens its page as a member sees it
        openGroupsTab("guide@farwide.example", "guide123")
        homeButton(R.id.tvViewAllSuggessted).performClick()
        val list = sheetView(R.id.feedGroupDiscoverFragment).findViewById<RecyclerView>(R.id.feedGroupsListRecycler)
        fun button() = row(list, R.id.tvGroupName, "Colorado Elk Hunters", drawn = true).findViewById<TextView>(R.id.btnJoinGroup)
        tap(button())
        TestBackend.waitUntil { button().text.toString() == main.getString(R.string.str_feed_visit) }
        tap(button())
        val detail = sheetView(R.id.feedGroupDetailFragment)
        assertOnScreen(detail.findViewById(R.id.btnAddPost))
        // the page is read once the membership reply has drawn it
        TestBackend.waitUntil { detail.findViewById<View>(R.id.btnJoinGroup).visibility == View.GONE }
        leave("Colorado Elk Hunters")
    }

    /** F9: the guide and the hunter ask to join the private fly group; its owner approves the guide and rejects the hunter from the group's About, Member requests. */
    @Test
    fun answerJoinRequests() {
        val group = "Front Range Fly Fishers"
        openGroupsTab("guide@farwide.example", "guide123")
        homeButton(R.id.tvViewAllSuggessted).performClick()
        val discover = sheetView(R.id.feedGroupDiscoverFragment)
        discover.findViewById<EditText>(R.id.etSearchList).apply { setText("Fly"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        tap(row(discover.findViewById(R.id.feedGroupsListRecycler), R.id.tvGroupName, group, drawn = true).findViewById(R.id.btnJoinGroup))
        val feed = ViewModelProvider(main)[FeedViewModel::class.java]
        TestBackend.waitUntil { feed.getuserPendingGroupActivitiesList().any { it.toString().contains(group) } }
        val groupId = Regex("\"group_id\":\"(\\w+)\"").find(feed.getuserPendingGroupActivitiesList().first { it.toString().contains(group) }.toString())!!.groupValues[1]
        TestBackend.signIn()
        askToJoin(groupId)

        openGroupsTab("angler@farwide.example", "angler123")
        val about = openAbout(group)
        TestBackend.waitUntil { about.findViewById<View>(R.id.llMemberReqContainer).visibility == View.VISIBLE }
        about.findViewById<View>(R.id.llMemberReqContainer).performClick()
        val requests = main.supportFragmentManager.findFragmentById(R.id.feedGroupMembersRequestsFragment) as FeedGroupMemberRequestsFragment
        // a search narrows the list, and clearing the box brings every request back
        requests.etSearchList.apply { setText("Alex"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        TestBackend.waitUntil { requests.requestList.filterNotNull().size == 1 }
        requests.etSearchList.setText("")
        TestBackend.waitUntil { requests.requestList.filterNotNull().size == 2 }
        row(requests.membersRequestsRecycler, R.id.tvMemberNameReqInvite, "Alex Guide").findViewById<View>(R.id.btnApprove).performClick()
        // the approval answered (its reply empties the list, which reloads without the guide) before the session changes
        TestBackend.waitUntil { requests.requestList.none { it.toString().contains("Alex Guide") } }
        row(requests.membersRequestsRecycler, R.id.tvMemberNameReqInvite, "Dana Hunter").findViewById<View>(R.id.btnReject).performClick()
        TestBackend.waitUntil { requests.requestList.none { it.toString().contains("Dana Hunter") } }

        openGroupsTab("guide@farwide.example", "guide123")
        TestBackend.waitUntil { joinedNames().contains(group) }
        leave(group)
    }

    /** F10: the elk group's owner invites the angler; the angler accepts from the groups home's invitations. */
    @Test
    fun acceptAnInvitation() {
        val group = "Colorado Elk Hunters"
        openGroupsTab()
        invite(group, "Sam Angler")

        openGroupsTab("angler@farwide.example", "angler123")
        homeButton(R.id.tvInviteViewAll).performClick()
        val invitations = sheetView(R.id.viewAllInvitesFragment).findViewById<RecyclerView>(R.id.feedInviteListRecycler)
        row(invitations, R.id.tvGroupNameReqInvite, group).findViewById<View>(R.id.btnApprove).performClick()
        TestBackend.waitUntil { joinedNames().contains(group) }
        leave(group)
    }

    /** The group's About, opened from My Groups (owned or joined) and the group's header. */
    private fun openAbout(group: String): View {
        homeButton(R.id.btnMyGroups).performClick()
        val mine = sheetView(R.id.feedMyGroupsFragment)
        val list = if (joined().containsKey(group)) mine.findViewById<RecyclerView>(R.id.myJoinedGroupsRecycler) else mine.findViewById(R.id.myGroupsRecycler)
        row(list, R.id.tvGrpName, group).findViewById<View>(R.id.rlParent).performClick()
        val detail = sheetView(R.id.feedGroupDetailFragment)
        TestBackend.waitUntil { detail.findViewById<TextView>(R.id.tvGroupName).text.toString() == group }
        detail.findViewById<View>(R.id.groupHeaderInfoContainer).performClick()
        return sheetView(R.id.feedGroupAboutFragment)
    }

    /** The signed-in user asks to join group [groupId] through the app's FeedViewModel, and waits for the reply. */
    private fun askToJoin(groupId: String) {
        val feed = ViewModelProvider(main)[FeedViewModel::class.java]
        var replied = false
        feed.joinGroupRequestCompletedFlag.observeForever { replied = it }
        replied = false // the flag's current value arrives at once: wait for the answer to this request
        feed.sendJoinGroupRequestToServer(groupId)
        TestBackend.waitUntil { replied }
    }

    /** The signed-in owner invites [name] to [group] from its About, Invite Member, and waits for the reply. */
    private fun invite(group: String, name: String) {
        openAbout(group).findViewById<View>(R.id.btnInviteMember).performClick()
        val invite = sheetView(R.id.feedGroupInviteMembersFragment)
        val button = row(invite.findViewById(R.id.inviteMembersRecycler), R.id.tvUsername, name).findViewById<MaterialButton>(R.id.btnInvite)
        button.performClick()
        TestBackend.waitUntil { button.text.toString() == main.getString(R.string.str_invited) }
    }

    /** The signed-in user leaves [group] from its About, as the seeded state had it. */
    private fun leave(group: String) {
        val about = openAbout(group)
        TestBackend.waitUntil { about.findViewById<View>(R.id.btnLeaveGroup).isShown }
        about.findViewById<View>(R.id.btnLeaveGroup).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvLeave).performClick()
        TestBackend.waitUntil { !joinedNames().contains(group) }
    }

    /** F5, F6: the guide opens the public elk group from Discover, joins it on its page (a first visit), then leaves it from its About. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun openAGroupAndLeaveIt() {
        openFromDiscoverAsTheGuide("Colorado Elk Hunters")
        val detail = sheetView(R.id.feedGroupDetailFragment)
        TestBackend.waitUntil { detail.findViewById<TextView>(R.id.tvGroupName)?.text.toString() == "Colorado Elk Hunters" }
        tap(detail.findViewById(R.id.btnJoinGroup))
        TestBackend.waitUntil { joinedNames().contains("Colorado Elk Hunters") }

        detail.findViewById<View>(R.id.groupHeaderInfoContainer).performClick()
        val about = sheetView(R.id.feedGroupAboutFragment)
        TestBackend.waitUntil { about.findViewById<TextView>(R.id.tvAboutGroup).text.contains("elk") }
        about.findViewById<View>(R.id.btnLeaveGroup).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvLeave).performClick()
        TestBackend.waitUntil { !joinedNames().contains("Colorado Elk Hunters") }
    }

    /** F5: the guide asks to join the fly group (admin approval) on its page: its button then reads Pending. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun askToJoinAGroupOnItsPage() {
        openFromDiscoverAsTheGuide("Front Range Fly Fishers", "Fly")
        val detail = sheetView(R.id.feedGroupDetailFragment)
        val join = detail.findViewById<TextView>(R.id.btnJoinGroup)
        TestBackend.waitUntil { detail.findViewById<TextView>(R.id.tvGroupName).text.toString() == "Front Range Fly Fishers" && join.text.toString() == main.getString(R.string.str_join_group) }
        tap(join)
        TestBackend.waitUntil { join.text.toString() == "Pending" }
    }

    /** The guide's Discover (searched for [search], if given), where he taps [group]'s row on screen to open its page. */
    private fun openFromDiscoverAsTheGuide(group: String, search: String? = null) {
        openGroupsTab("guide@farwide.example", "guide123")
        homeButton(R.id.tvViewAllSuggessted).performClick()
        val discover = sheetView(R.id.feedGroupDiscoverFragment)
        if (search != null) discover.findViewById<EditText>(R.id.etSearchList).apply { setText(search); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        tap(row(discover.findViewById(R.id.feedGroupsListRecycler), R.id.tvGroupName, group, drawn = true).findViewById(R.id.groupInfoContainer))
    }

    /** The names in a members list, once it has rows. */
    private fun names(list: RecyclerView): List<String> {
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvMemberName).text.toString() }
    }

    /** F7: the guide joins the hunter's elk group; the hunter makes the guide an admin, takes it back, removes the guide from the group, who can then be invited again. */
    @Test
    fun makeAMemberAdminThenRemoveThem() {
        openGroupsTab()
        val elk = joined(owned = true).getValue("Colorado Elk Hunters")
        TestBackend.signIn("guide@farwide.example", "guide123")
        askToJoin(elk)
        openGroupsTab() // the hunter's screen again, its groups fetched in the hunter's session

        openAbout("Colorado Elk Hunters").findViewById<View>(R.id.tvGroupMembersViewAll).performClick()
        val sheet = sheetView(R.id.feedGroupMembersFragment)
        val members = sheet.findViewById<RecyclerView>(R.id.groupMemberssRecycler)
        val admins = sheet.findViewById<RecyclerView>(R.id.groupAdminssRecycler)
        row(members, R.id.tvMemberName, "Alex Guide").findViewById<View>(R.id.ivFeedMemberOptions).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvMakeAdmin).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvRemove).performClick()
        TestBackend.waitUntil { names(admins).contains("Alex Guide") }
        assertEquals("Admin", row(admins, R.id.tvMemberName, "Alex Guide").findViewById<TextView>(R.id.tvMemberPosition).text.toString())
        row(admins, R.id.tvMemberName, "Alex Guide").findViewById<View>(R.id.ivFeedMemberOptions).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvMakeAdmin).performClick() // now "Remove Admin"
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvRemove).performClick()
        TestBackend.waitUntil { names(admins) == listOf("Dana Hunter") }
        row(members, R.id.tvMemberName, "Alex Guide").findViewById<View>(R.id.ivFeedMemberOptions).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvRemoveFromGroup).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvRemove).performClick()
        TestBackend.waitUntil { names(members) == listOf("Dana Hunter") && names(admins) == listOf("Dana Hunter") }
        // the guide, no longer a member, is offered in the invite list again
        sheetView(R.id.feedGroupAboutFragment).findViewById<View>(R.id.btnInviteMember).performClick()
        row(sheetView(R.id.feedGroupInviteMembersFragment).findViewById(R.id.inviteMembersRecycler), R.id.tvUsername, "Alex Guide")
    }

    /** F8: the hunter invites the guide to the elk group, shares the group's link and finds nobody by a name that matches none; the guide rejects the invite from the groups home's invitations (F10's other answer); the shared link opens the group. */
    @Test
    fun inviteAUserToAGroup() {
        openGroupsTab()
        invite("Colorado Elk Hunters", "Alex Guide")
        tap(sheetView(R.id.feedGroupInviteMembersFragment).findViewById(R.id.ivShareUrl))
        val link = Uri.parse(shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        val invite = sheetView(R.id.feedGroupInviteMembersFragment)
        invite.findViewById<EditText>(R.id.etSearchList).apply { setText("Zzyzx"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        TestBackend.waitUntil { invite.findViewById<View>(R.id.tvNoResultFound).isShown }

        openGroupsTab("guide@farwide.example", "guide123")
        homeButton(R.id.tvInviteViewAll).performClick()
        val invitations = sheetView(R.id.viewAllInvitesFragment).findViewById<RecyclerView>(R.id.feedInviteListRecycler)
        row(invitations, R.id.tvGroupNameReqInvite, "Colorado Elk Hunters").findViewById<View>(R.id.btnReject).performClick()
        val feed = ViewModelProvider(main)[FeedViewModel::class.java]
        var invites: List<String>? = null
        feed.recentpendingInviteRequestCompletedFlag.observeForever { if (it && invites == null) invites = feed.recentInviteList.map { i -> i.toString() } }
        TestBackend.waitUntil { invites = null; feed.sendGetRecentPendingInviteRequestToServer(); TestBackend.waitUntil { invites != null }; invites!!.none { it.contains("Colorado Elk Hunters") } }

        // the link the invite screen shares opens the group
        val opened = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        TestBackend.waitUntil { opened.supportFragmentManager.findFragmentById(R.id.feedGroupDetailFragment)!!.requireView().findViewById<TextView>(R.id.tvGroupName).text.toString() == "Colorado Elk Hunters" }
    }

    /** E7: the guide reports the hunter's post from the page of a new group of his, tapping a row's radio: the row's label is the reason stored; once he joins, so does a report from the groups home. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun reportAPostFromAGroupPage() {
        TestBackend.signIn()
        val (group, caption) = ("Taylor Park Elk " + System.nanoTime() % 10000) to "Camp above Kebler Pass"
        val api = BackendAPIController(BackendApiHandler())
        var postId: String? = null
        var homePostId: String? = null
        val data = { json: String -> Util.getStringFromJsonObject(Util.getJsonObjectFromJsData(Util.convertStringToJson(json), "data"), "_id") }
        api.postFeedRequest("", mapOf("cmd" to "createFeedGroup", "name" to group, "location" to """{"lat":38.55,"lon":-106.92}"""), "createFeedGroup") {
            api.postFeedRequest("", mapOf("cmd" to "createFeed", "caption" to caption, "activity_type" to "H", "group_id" to data(it)), "createFeed") { postId = data(it) }
            api.postFeedRequest("", mapOf("cmd" to "createFeed", "caption" to "Glassing at first light", "activity_type" to "H", "group_id" to data(it)), "createFeed") { homePostId = data(it) }
        }
        TestBackend.waitUntil { postId != null && homePostId != null }
        // the post's options, Report, then a row's radio: the row's label is the reason stored
        fun reportWithRadio(options: View, feedId: String, radio: Int, label: Int) {
            tap(options)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvReportFeed).performClick()
            val reasons = ShadowDialog.getLatestDialog()
            tap(reasons.findViewById(radio))
            TestBackend.waitUntil { TestBackend.start().reportReasons(feedId).isNotEmpty() }
            assertEquals(listOf(reasons.findViewById<TextView>(label).text.toString()), TestBackend.start().reportReasons(feedId))
        }
        openFromDiscoverAsTheGuide(group)
        reportWithRadio(row(sheetView(R.id.feedGroupDetailFragment).findViewById(R.id.rvFeeds), R.id.tvPostDescription, caption, drawn = true).findViewById(R.id.ivFeedOptions),
            postId!!, R.id.rbtnReportReason5, R.id.tvReportReason5)

        tap(sheetView(R.id.feedGroupDetailFragment).findViewById(R.id.btnJoinGroup))
        TestBackend.waitUntil { joinedNames().contains(group) }
        openGroupsTab("guide@farwide.example", "guide123")
        homeButton(R.id.btnMyGroups)
        reportWithRadio(row(main.findViewById(R.id.groupsFeedsRecyclerNew), R.id.tvPostDescription, "Glassing at first light", drawn = true).findViewById(R.id.ivFeedOptions),
            homePostId!!, R.id.rbtnReportReason2, R.id.tvReportReason2)
    }
}
