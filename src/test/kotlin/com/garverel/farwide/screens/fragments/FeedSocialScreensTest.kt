/*
 * Drives MainActivity under Robolectric through the Feed tab's social screens, calling the same
 * FeedViewModel setters and request senders as the screens' callers. Each test signs in, builds
 * the activity and then expands the bottom sheet the flow needs. It then polls with
 * TestBackend.waitUntil until the expected rows appear. Rows are found by laying out a
 * RecyclerView at a fixed large size and matching the text of every TextView under each child.
 * Tests that change who follows whom switch to the guide's account, send the request through a
 * separate view model and then sign back in with the default account.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.screens.viewmodels.FeedViewModel

import kotlinx.serialization.json.JsonObject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Posts about an area, notifications and the followers/following lists, in the main screen's sheets,
 * opened the way their callers in the Feed tab open them, against the stub backend.
 */
@RunWith(RobolectricTestRunner::class)
class FeedSocialScreensTest {
    /**
     * Rebuilt by openMain in each test, so every test must call openMain before using any helper
     * that reads it.
     */
    private lateinit var main: MainActivity
    private lateinit var vm: FeedViewModel
    /**
     * The mongo_id from the default sign-in's answer, used as the target of the guide's follow
     * requests and of the hunter's followers list.
     */
    private lateinit var hunterId: String

    /**
     * Signs in before building the activity and then takes the view model from the activity's
     * ViewModelProvider, so the test holds the instance that any other lookup scoped to main
     * returns.
     */
    private fun openMain() {
        hunterId = TestBackend.signIn().getString("mongo_id")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = ViewModelProvider(main)[FeedViewModel::class.java]
        // The condition holds at once; it is called after setup, before any test step.
        TestBackend.waitUntil { true }
    }

    /** The guide follows (or stops following) the hunter, signed in as the guide; then the hunter again. */
    private fun guideFollowsHunter(follow: Boolean) {
        TestBackend.signIn("guide@farwide.example", "guide123")
        // A standalone view model, separate from the one the main screen uses, so these observers
        // and responses stay off the screen under test.
        val guideVm = FeedViewModel()
        var done = false
        // Observers are attached before the request is sent, and with observeForever because there
        // is no lifecycle owner here; the callback only sets the flag that the wait below checks.
        if (follow) guideVm.followUserResponse.observeForever { done = true }
        else guideVm.unfollowUserResponse.observeForever { done = true }
        if (follow) guideVm.sendFollowUserRequestToServer(hunterId, JsonObject(mapOf()))
        else guideVm.sendUnfollowUserRequestToServer(hunterId, JsonObject(mapOf()))
        // Waiting here makes the follow change finish while the guide is still signed in, before
        // the default account signs back in.
        TestBackend.waitUntil { done }
        TestBackend.signIn()
    }

    /**
     * The !! throws if no fragment with that id is in the activity's manager, and requireView
     * throws if that fragment has no view yet.
     */
    private fun sheetView(id: Int): View = main.supportFragmentManager.findFragmentById(id)!!.requireView()

    /**
     * Reads the sheet registered in Util under the enum's sheetName; the cast throws if nothing of
     * that type is stored there.
     */
    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as CustomBottomSheet

    /**
     * Collects text depth-first, so a row holding a name TextView and a button TextView yields
     * both strings in layout order; an EditText is a TextView and counts too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(recycler: RecyclerView): List<View> {
        // Measuring exactly 480 by 100000 px lets the list bind every item that fits in that
        // height, not only the few a real screen would show.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 100000)
        // Each call lays the list out again, so the children reflect the adapter's data at the
        // time of the call.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * Matches by substring and returns null when no row matches, so the same helper serves both
     * the waits and the checks for absence.
     */
    private fun row(recycler: RecyclerView, text: String): View? =
        rows(recycler).firstOrNull { r -> texts(r).any { it.contains(text) } }

    private fun followersPage(): FollowerFollowingListFragment {
        // The ViewPager2 creates its page fragments only once it is measured and laid out, so this
        // step must come before searching the fragment list.
        val pager = sheetView(R.id.followerFollowingContainerFragment).findViewById<ViewPager2>(R.id.followerTabsViewPager)
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 480, 800)
        // Picks the page whose strParam is the followers label; first throws if that page has not
        // been created.
        return main.supportFragmentManager.fragments.filterIsInstance<FollowerFollowingListFragment>()
            .first { it.strParam == main.getString(R.string.str_followers) }
    }

    /** What the area line of a post does (FeedHomeFragment, FeedDetailFragment): the area and its posts. */
    private fun openAreaPosts(areaInfo: JsonObject) {
        vm.setClickedAreaJson(areaInfo)
        // In anAreaWithoutPostsKeepsLoading this uid is COH99__9.
        vm.sendGetAreaFeedsRequestToServer(Util.getStringFromJsonObject(areaInfo, "area_card_uid"))
    }

    @Test
    fun postsAboutAnArea() {
        openMain()
        vm.sendGetRecentTimeLineFeedsRequestToServer("")
        // One predicate serves both the wait and the first below, so first cannot throw once the
        // wait has returned.
        val hunterPost = { f: JsonObject -> Util.getStringFromJsonObject(f, "caption").startsWith("Opening morning") }
        TestBackend.waitUntil { vm.recentTimeLineFeedsList.any(hunterPost) }
        val post = vm.recentTimeLineFeedsList.first(hunterPost)
        // The post's nested area_info object is what gets handed to the area screen.
        openAreaPosts(Util.getJsonObjectFromJsData(post, "area_info"))
        val screen = sheetView(R.id.areaFeedsListFragment)
        val list = screen.findViewById<RecyclerView>(R.id.homeFeedsRecycler)
        TestBackend.waitUntil { row(list, "Opening morning in the West Elks") != null }
        // The test never sets this sheet's state itself, so the expansion comes from opening the
        // area.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(Util.FarwideBottomSheets.AREA_FEEDS_LIST_BOTTOMSHEET).state)
        assertEquals("GMU 54 West Elk", screen.findViewById<TextView>(R.id.tvHeading).text.toString())
        assertEquals("CO", screen.findViewById<TextView>(R.id.tvState).text.toString())
        // The progress bar is hidden once the posts have arrived.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
        // posts about other areas stay out
        assertNull(row(list, "Caddis hatch"))

        screen.findViewById<View>(R.id.ivBackButton).performClick()
        // Back must hide the sheet; the wait fails the test if it stays open.
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.AREA_FEEDS_LIST_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HIDDEN }
    }

    @Test
    fun anAreaWithoutPostsKeepsLoading() {
        openMain()
        // A hand-built area with sub_type O and an empty layer, under a uid that none of the
        // loaded posts refer to.
        openAreaPosts(Util.convertStringToJson("""{"area_card_uid":"COH99__9","title":"Quiet Basin","sub_type":"O","layer":""}"""))
        val screen = sheetView(R.id.areaFeedsListFragment)
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.AREA_FEEDS_LIST_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        TestBackend.waitUntil(2_000) { true }
        assertEquals("Quiet Basin", screen.findViewById<TextView>(R.id.tvHeading).text.toString())
        // a type other than hunting or fishing shows the layer icon in place of the state badge
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvState).visibility)
        // With no posts arriving, the progress bar stays on screen and the list stays empty.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(0, rows(screen.findViewById(R.id.homeFeedsRecycler)).size)
    }

    /**
     * A fixed screen size and density give the layout fixed positions for the screen taps below.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun newPostAreaRowOpensTheAreaSearch() {
        openMain()
        // The add-post flag is set before the area row in the add-post sheet is clicked.
        vm.setInitAddNewPostFlag(true)
        sheetView(R.id.addNewPostFragment).findViewById<View>(R.id.associateNewAreaCardLayout).performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        // its search field, tapped where it is, takes the typing and lists suggestions
        val search = sheetView(R.id.searchAreaCardFragment)
        val field = search.findViewById<EditText>(R.id.searchText)
        // A tap on the screen, not performClick, is what must give the field focus, as the next
        // assertion checks.
        TestBackend.tapOnScreen(field)
        assertTrue(field.isFocused)
        field.setText("Coal")
        TestBackend.waitUntil { row(search.findViewById(R.id.autoSuggestionRecycler), "Coal Creek Trailhead") != null }
    }

    @Test
    fun aNewFollowerNotificationOpensTheFollowers() {
        openMain()
        // Unfollowing first makes the follow that comes next a new one, so the notification is
        // fresh even if the guide already followed the hunter.
        guideFollowsHunter(false)
        guideFollowsHunter(true)
        // The finally block undoes the follow even when a wait or an assertion fails.
        try {
            // what the Feed tab does on opening, then its bell
            vm.sendGetUserNotificationsRequestToServer("")
            vm.setInitNotificationViewFlag(true)
            // Setting the state directly opens the notifications sheet without going through the
            // bell.
            sheet(Util.FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET).state = BottomSheetBehavior.STATE_EXPANDED
            val list = sheetView(R.id.feedNotificationsListFragment).findViewById<RecyclerView>(R.id.notificationsListRecycler)
            TestBackend.waitUntil { row(list, "Alex Guide started following you") != null }
            // The empty-list view is hidden once at least one notification row is shown.
            assertEquals(View.GONE, sheetView(R.id.feedNotificationsListFragment).findViewById<View>(R.id.noNotificationsView).visibility)

            row(list, "Alex Guide started following you")!!.performClick()
            TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
            // Page 0 of the pager is the followers tab.
            assertEquals(0, sheetView(R.id.followerFollowingContainerFragment).findViewById<ViewPager2>(R.id.followerTabsViewPager).currentItem)
        } finally {
            guideFollowsHunter(false)
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aLikeNotificationOpensThePostOverTheList() {
        openMain()
        vm.sendGetRecentTimeLineFeedsRequestToServer("")
        TestBackend.waitUntil { vm.recentTimeLineFeedsList.any { Util.getStringFromJsonObject(it, "caption").startsWith("Opening morning") } }
        // The _id of the hunter's post, found with the same caption prefix the wait above used.
        val post = Util.getStringFromJsonObject(vm.recentTimeLineFeedsList.first { Util.getStringFromJsonObject(it, "caption").startsWith("Opening morning") }, "_id")
        // the angler likes the hunter's post (again) and comments on it
        TestBackend.signIn("angler@farwide.example", "angler123")
        var answers = 0
        // Each command gets its own controller and carries the feed id and the text. Unliking
        // first makes the like a new one, and each answer bumps the counter.
        for (cmd in listOf("unlikeFeed", "likeFeed", "addComment")) BackendAPIController(BackendApiHandler()).postFeedRequest("", mapOf("cmd" to cmd, "feed_id" to post, "text" to "Nice bull"), cmd) { answers++ }
        // All three commands must be answered before the default account signs back in.
        TestBackend.waitUntil { answers == 3 }
        TestBackend.signIn()
        vm.sendGetUserNotificationsRequestToServer("")
        vm.setInitNotificationViewFlag(true)
        sheet(Util.FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET).state = BottomSheetBehavior.STATE_EXPANDED
        val list = sheetView(R.id.feedNotificationsListFragment).findViewById<RecyclerView>(R.id.notificationsListRecycler)
        // Unlike row, this reads the children as they are, without a new layout, and needs a
        // TextView whose whole text equals the message, because List.contains compares whole
        // strings.
        val liked = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains("Sam Angler liked your post") } }
        TestBackend.waitUntil { liked() != null }
        TestBackend.tapOnScreen(liked()!!)
        val detail = sheetView(R.id.feedDetailFragment)
        TestBackend.waitUntil { texts(detail).any { it.startsWith("Opening morning") } }
        // the post is on top: its options take the tap; back returns to the list
        TestBackend.tapOnScreen(detail.findViewById(R.id.ivFeedOptions))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        TestBackend.tapOnScreen(detail.findViewById(R.id.ivBackButton))
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HIDDEN }
        // Hiding the detail leaves the notifications sheet still expanded beneath it.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(Util.FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET).state)
        // Feed, then the bell: the comment's row opens the comments; the system back leaves the map with its bar, and Feed, then the bell, bring the list back
        fun bell() {
            TestBackend.tapOnScreen(main.findViewById(R.id.navigation_feed))
            TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
            TestBackend.tapOnScreen(main.findViewById(R.id.notificationContainerFrame))
            TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        }
        bell()
        // The same whole-text match as liked, for the comment row.
        val commented = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains("Sam Angler commented on your post") } }
        TestBackend.waitUntil { commented() != null }
        TestBackend.tapOnScreen(commented()!!)
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        // The system back hides only the comments sheet; the bell() call after it must be able to
        // bring the list back.
        main.onBackPressed()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HIDDEN }
        bell()
    }

    @Test
    fun followersListSearchAndRemove() {
        openMain()
        // Makes sure the guide is among the hunter's followers before the list is opened.
        guideFollowsHunter(true)
        // what My Feed's followers count does
        vm.sendGetFollowersListRequestToServer(hunterId)
        // Empty user id and name, with tab 0 and the search-clear flag, mirror how the user's own
        // followers list is opened.
        vm.setUserIdForFollowerFollowing("", "")
        vm.setSelectedTabPos(0)
        vm.setClearSearchTextFlag(true)
        sheet(Util.FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET).state = BottomSheetBehavior.STATE_EXPANDED
        val page = followersPage()
        val list = page.requireView().findViewById<RecyclerView>(R.id.followerFollowingRecycler)
        TestBackend.waitUntil { row(list, "Alex Guide") != null && row(list, "Sam Angler") != null }

        val search = page.requireView().findViewById<EditText>(R.id.etSearchList)
        // Only Alex Guide contains aLe when case is ignored, so exactly one row means the filter
        // ignores case.
        search.setText("aLe")
        assertEquals(1, rows(list).size)
        // Clearing the search brings the guide's row back before its button is looked up.
        search.setText("")
        val remove = row(list, "Alex Guide")!!.findViewById<TextView>(R.id.btnFollowRemove)
        // In the user's own list the row's button reads Remove.
        assertEquals(main.getString(R.string.str_remove), remove.text.toString())
        remove.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvRemove).performClick()
        // The row is gone right after the dialog's confirm, before any new answer from the server.
        assertNull(row(list, "Alex Guide"))

        // the server no longer counts the guide among the hunter's followers
        var polls = 0
        TestBackend.waitUntil {
            // The request is sent again on polls 0, 50, 100 and so on: at once, then only now and
            // then.
            if (polls++ % 50 == 0) vm.sendGetFollowersListRequestToServer(hunterId)
            // The !! throws if the followers list was never set.
            vm.userFollowersList.value!!.none { it.toString().contains("Alex") }
        }
        // Other followers stay after the guide is removed.
        assertFalse(vm.getMyFollowersList().isEmpty())
    }

    @Test
    fun ownRowInAnotherUsersListHasNoButton() {
        openMain()
        // the hunter follows the guide (seed): the guide's followers, as the guide's profile opens them
        val guideId = Util.getStringFromJsonObject(
            Util.convertStringToJson(TestBackend.signIn("guide@farwide.example", "guide123").toString()), "mongo_id")
        // Back as the hunter, who then views the guide's followers.
        TestBackend.signIn()
        vm.sendGetFollowersListRequestToServer(guideId)
        vm.setInitFollowerViewFlag(true)
        // Passing the guide's id and name opens the guide's list rather than the user's own.
        vm.setUserIdForFollowerFollowing(guideId, "Alex Guide")
        vm.setSelectedTabPos(0)
        sheet(Util.FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET).state = BottomSheetBehavior.STATE_EXPANDED
        val list = followersPage().requireView().findViewById<RecyclerView>(R.id.followerFollowingRecycler)
        TestBackend.waitUntil { row(list, "Dana Hunter") != null }
        // The viewer's own row in another user's list hides its follow/remove button.
        assertEquals(View.GONE, row(list, "Dana Hunter")!!.findViewById<View>(R.id.btnFollowRemove).visibility)
    }
}
