/*
 * Drives the Feed tab of MainActivity for seeded users and checks it through views, FeedViewModel
 * data and TestBackend records. The tab covers the home timeline, discover with its filter chips,
 * the user's own profile, another user's profile, paging of older posts and adding a post with a
 * photo. Each test first calls openFeedTab, which signs in, builds the activity and selects the
 * feed item, because main and mainController are set only there. Bottom sheets are checked through
 * the BottomSheetBehavior that Util keeps under each sheet's name. List rows are found by forcing
 * the RecyclerView to lay out all of its children and then matching the visible text inside each
 * row.
 */
package com.garverel.farwide.bottomnav.feed

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.screens.activities.PhotoVideoPickerActivity
import com.garverel.farwide.screens.fragments.MyFeedPostsListFragment
import com.garverel.farwide.screens.viewmodels.FeedViewModel

import kotlinx.serialization.json.JsonObject

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The Feed tab as the bottom navigation opens it on the main screen: home, discover with its
 * filters, the user's own profile and another user's profile, against the stub backend.
 */
@RunWith(RobolectricTestRunner::class)
class FeedNavFragmentTest {
    /**
     * Captions of one seeded post by the hunter account and one by the angler account. Rows are
     * matched by substring against these.
     */
    private val hunterPost = "Opening morning in the West Elks"
    private val anglerPost = "Caddis hatch on the Poudre"

    private lateinit var main: MainActivity
    /**
     * Kept so that a test can destroy the activity and watch what is released afterwards.
     */
    private lateinit var mainController: ActivityController<MainActivity>

    private fun openFeedTab(email: String, password: String) {
        TestBackend.signIn(email, password)
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = mainController.get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_feed
        // The condition is already true, so this call only waits for waitUntil's first check
        // before the test goes on.
        TestBackend.waitUntil { true }
    }

    /**
     * Reads the behavior that Util stores under the sheet's name. The cast throws if that entry
     * holds anything else.
     */
    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as BottomSheetBehavior<*>

    /**
     * Throws through !! or requireView if the fragment in that container is absent or has no view
     * yet.
     */
    private fun sheetView(id: Int): View = main.supportFragmentManager.findFragmentById(id)!!.requireView()

    /**
     * Collects the text of every visible TextView, EditText and Button included, in tree order.
     * Any subtree that is not VISIBLE is skipped, so text on a hidden row or hidden button never
     * counts as a match.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(recycler: RecyclerView): List<View> {
        // A fixed 480 px width and a 100000 px height make the RecyclerView lay out every item as
        // a child. childCount then covers the whole list and not just the first screenful.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 100000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * Returns the first laid-out row whose visible text contains the given text, or null when no
     * row does. Tests use the null result to check that a post is absent.
     */
    private fun row(recycler: RecyclerView, text: String): View? =
        rows(recycler).firstOrNull { r -> texts(r).any { it.contains(text) } }

    /**
     * Tab positions as the tests use them: 2 opens discover and 3 opens My Feed.
     */
    private fun selectTab(pos: Int) {
        sheetView(R.id.feedsNavFragment).findViewById<TabLayout>(R.id.feedsTabLayout).getTabAt(pos)!!.select()
        TestBackend.waitUntil { true }
    }

    /**
     * Looked up from the activity root rather than from a sheet, so it finds the first view with
     * this id anywhere.
     */
    private fun discoverRecycler(): RecyclerView = main.findViewById(R.id.discoverFeedsRecycler)

    @Test
    fun homeFeedShowsTheTimeline() {
        openFeedTab("hunter@farwide.example", "hunter123")
        // The feed sheet is expected to be fully expanded as soon as the tab has been chosen.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET).state)
        TestBackend.waitUntil { row(main.findViewById(R.id.homeFeedsRecycler), hunterPost) != null }
        // an ordinary post offers no event buttons
        assertFalse(row(main.findViewById(R.id.homeFeedsRecycler), hunterPost)!!.findViewById<View>(R.id.btngoing).isShown)
        // the angler is not followed: the timeline leaves the angler's post out
        assertNull(row(main.findViewById(R.id.homeFeedsRecycler), anglerPost))
    }

    @Test
    fun discoverFiltersThePosts() {
        // the angler sees the hunter's public post and the own post in a private group
        openFeedTab("angler@farwide.example", "angler123")
        selectTab(2)
        // Both posts must show before filtering, so that the later absence of the angler's post
        // comes from the chip and not from a list that has not loaded.
        TestBackend.waitUntil { row(discoverRecycler(), anglerPost) != null && row(discoverRecycler(), hunterPost) != null }
        main.findViewById<View>(R.id.chipDiscoverHunting).performClick()
        TestBackend.waitUntil { row(discoverRecycler(), hunterPost) != null }
        assertNull(row(discoverRecycler(), anglerPost))
    }

    @Test
    fun discoverWithNothingToShow() {
        // the hunter follows only the guide, who has not posted
        openFeedTab("hunter@farwide.example", "hunter123")
        selectTab(2)
        TestBackend.waitUntil { row(discoverRecycler(), hunterPost) != null }
        // only Home and an empty My Feed offer the add-post button
        assertEquals(View.GONE, main.findViewById<View>(R.id.fabAddNewPost).visibility)
        main.findViewById<View>(R.id.chipDiscoverMyFollows).performClick()
        // After the follows chip, the empty-state view must appear while feedsContainer is gone.
        TestBackend.waitUntil { main.findViewById<View>(R.id.noDiscoverFeedsFoundView).visibility == View.VISIBLE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.feedsContainer).visibility)
    }

    @Test
    fun myFeedShowsMyProfileAndPosts() {
        openFeedTab("hunter@farwide.example", "hunter123")
        selectTab(3)
        TestBackend.waitUntil { row(main.findViewById(R.id.myFeedsRecycler), hunterPost) != null }
        assertEquals("Dana Hunter", main.findViewById<TextView>(R.id.tvUserName).text.toString())
        // The expected status comes from the backend's stored user record rather than a literal,
        // so the check follows the seed data.
        val title = JSONObject(TestBackend.start().userRecord("hunter@farwide.example")!!).getString("profile_title")
        assertEquals(title, main.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("1", main.findViewById<TextView>(R.id.tvPostsCount).text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.llNoPostsLayout).visibility)
        // with posts of one's own, My Feed offers no add-post button
        assertEquals(View.GONE, main.findViewById<View>(R.id.fabAddNewPost).visibility)
        // what back did before the list opened, it does again once the list is closed
        var backAsBefore = false
        // Added before the posts list opens. OnBackPressedDispatcher calls the most recently added
        // enabled callback first, so this one runs only after every callback added later has been
        // disabled or removed.
        main.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { backAsBefore = true } })
        row(main.findViewById(R.id.myFeedsRecycler), hunterPost)!!.performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        val posts = sheetView(R.id.myFeedPostsListFragment).findViewById<RecyclerView>(R.id.myFeedsRecycler)
        TestBackend.waitUntil { row(posts, hunterPost) != null }
        // The first back press must hide the posts sheet. The second press must then fall through
        // to the callback registered above.
        main.onBackPressedDispatcher.onBackPressed()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HIDDEN }
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(backAsBefore)
        // closing the app lets the list's video player go
        val playback = (main.supportFragmentManager.findFragmentById(R.id.myFeedPostsListFragment) as MyFeedPostsListFragment).exoplayer.playbackLooper.thread
        mainController.destroy()
        playback.join(5000)
        assertFalse(playback.isAlive)
    }

    @Test
    fun myOlderPostsComeOncePerPage() {
        // a new member has one page of private posts (20) and two more
        TestBackend.start()
        val api = BackendAPIController(BackendApiHandler())
        var answered = false
        api.post("openapi", mutableMapOf("cmd" to "signupUser", "fname" to "Pat", "lname" to "Pager", "email" to "pager@farwide.example", "passwd" to "pager123"), "signup") { answered = true }
        TestBackend.waitUntil { answered }
        // Each createFeed waits for its answer before the next one is sent, so Day 1 to Day 22 are
        // created in that order.
        for (day in 1..22) {
            answered = false
            api.postFeedRequest("", mutableMapOf("cmd" to "createFeed", "caption" to "Day $day on the trail", "post_privacy" to "private", "v" to "2"), "CreateFeed") { answered = true }
            TestBackend.waitUntil { answered }
        }
        openFeedTab("pager@farwide.example", "pager123")
        selectTab(3)
        TestBackend.waitUntil { row(main.findViewById(R.id.myFeedsRecycler), "Day 22 on") != null }
        row(main.findViewById(R.id.myFeedsRecycler), "Day 22 on")!!.performClick()
        val posts = sheetView(R.id.myFeedPostsListFragment).findViewById<RecyclerView>(R.id.myFeedsRecycler)
        // reaching the end twice brings the older page, then the end of the posts
        val list = main.supportFragmentManager.findFragmentById(R.id.myFeedPostsListFragment) as MyFeedPostsListFragment
        // Captions of the posts held by the list fragment. Null entries are filtered out before
        // reading caption.
        fun captions() = list.feedsList.filterNotNull().map { Util.getStringFromJsonObject(it, "caption") }
        // Jumps to the last adapter position and lays the list out at 480 by 800. It then scrolls
        // up one pixel and back down. Each scrollBy dispatches onScrolled to the list's scroll
        // listeners while the last row is in view.
        fun reachTheEnd() {
            val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
            posts.scrollToPosition(posts.adapter!!.itemCount - 1)
            posts.measure(exactly(480), exactly(800))
            posts.layout(0, 0, 480, 800)
            posts.scrollBy(0, -1)
            posts.scrollBy(0, 1)
        }
        reachTheEnd()
        // 22 posts at 20 per page: the first page holds Day 22 to Day 3, and only the second page
        // brings Day 2 and Day 1.
        TestBackend.waitUntil { captions().contains("Day 1 on the trail") }
        reachTheEnd()
        // Gives at least 50 × 20 ms, about one second, for any further page request to land after
        // the second reach-the-end.
        repeat(50) { TestBackend.waitUntil { true }; Thread.sleep(20) }
        // Exact order, newest first. A page loaded twice would show up here as repeated captions.
        assertEquals((22 downTo 1).map { "Day $it on the trail" }, captions())
        // no loading row is left behind
        assertEquals(22, posts.adapter!!.itemCount)
    }

    @Test
    fun myFeedWithoutPostsOffersToPost() {
        // the guide has not posted
        openFeedTab("guide@farwide.example", "guide123")
        selectTab(3)
        TestBackend.waitUntil { main.findViewById<View>(R.id.llNoPostsLayout).visibility == View.VISIBLE }
        // With no posts, the empty layout replaces the recycler, and the add-post button is shown
        // and opens the new-post sheet.
        assertEquals(View.GONE, main.findViewById<View>(R.id.myFeedsRecycler).visibility)
        val fab = main.findViewById<View>(R.id.fabAddNewPost)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
    }

    @Test
    fun anotherUsersProfileCanBeFollowed() {
        // the guide follows nobody
        openFeedTab("guide@farwide.example", "guide123")
        selectTab(2)
        TestBackend.waitUntil { row(discoverRecycler(), hunterPost) != null }
        row(discoverRecycler(), hunterPost)!!.performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        val posts = sheetView(R.id.myFeedPostsListFragment).findViewById<RecyclerView>(R.id.myFeedsRecycler)
        TestBackend.waitUntil { row(posts, hunterPost) != null }
        row(posts, hunterPost)!!.findViewById<View>(R.id.feedHeaderTextLayout).performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        val profile = sheetView(R.id.userFeedsFragment)
        // The followers count starts as "-" and changes once the profile has loaded, so the name
        // and the follow button are checked only after that.
        TestBackend.waitUntil { profile.findViewById<TextView>(R.id.tvFollowersCount).text.toString() != "-" }
        assertEquals("Dana Hunter", profile.findViewById<TextView>(R.id.tvUserName).text.toString())
        val follow = profile.findViewById<TextView>(R.id.btnFollowUnfollow)
        assertEquals("Follow", follow.text.toString())
        follow.performClick()
        TestBackend.waitUntil { follow.text.toString() == "Following" }
        // the guide's own profile is fetched again and now counts the hunter
        val vm = ViewModelProvider(main)[FeedViewModel::class.java]
        TestBackend.waitUntil {
            // myProfileData may still be null, so an empty JsonObject stands in. The count is read
            // from data.user_info with 0 as the default, so a missing value does not meet the
            // wait.
            val me = Util.getJsonObjectFromJsData(vm.myProfileData.value ?: JsonObject(mapOf()), arrayListOf("data", "user_info"))
            Util.getIntFromJsData(me, "total_following", 0) == 1
        }
        // following again asks first; unfollowing leaves the seeded follows as they were
        follow.performClick()
        // A second tap on Following opens a dialog, and its tvUnfollow option turns the button
        // back to Follow.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvUnfollow).performClick()
        TestBackend.waitUntil { follow.text.toString() == "Follow" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addAPostWithAPhotoFromTheHomeTab() {
        // the angler's private post is seen by nobody else (nobody follows the angler)
        openFeedTab("angler@farwide.example", "angler123")
        main.findViewById<View>(R.id.fabAddNewPost).performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        val screen = sheetView(R.id.addNewPostFragment)
        // a caption beyond ASCII arrives as typed
        val caption = "Brown trout at dusk on the Łeba " + SystemClock.uptimeMillis()
        screen.findViewById<EditText>(R.id.etPostDescription).setText(caption)
        screen.findViewById<Spinner>(R.id.postTypeSpinner).setSelection(1)
        screen.findViewById<View>(R.id.postFromGalleryLayout).performClick()
        // Takes the intent that the gallery option started for a result. TestBackend.returnAPhoto
        // later answers that same intent.
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(PhotoVideoPickerActivity::class.java.name, picker.component!!.className)
        TestBackend.returnAPhoto(main, picker, "trout.jpg")
        // Share becomes enabled only once the photo is attached.
        TestBackend.waitUntil { screen.findViewById<View>(R.id.tvShare).isEnabled }
        screen.findViewById<View>(R.id.tvShare).performClick()
        // The share tap opens a chooser, and the fishing option is what the stored activity_type
        // "F" reflects below.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvPostTypeFishing).performClick()
        // The as? cast lets the wait go on while the latest dialog is still something other than
        // an AlertDialog.
        TestBackend.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val done = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Feed added successfully", shadowOf(done).message.toString())
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HIDDEN }
        // the timeline, fetched again from the server, holds the post and the home list shows it
        val vm = ViewModelProvider(main)[FeedViewModel::class.java]
        TestBackend.waitUntil { row(main.findViewById(R.id.homeFeedsRecycler), caption) != null }
        // The post is read from the view model's timeline list. first() throws if no entry carries
        // the caption.
        val post = vm.recentTimeLineFeedsList.first { Util.getStringFromJsonObject(it, "caption") == caption }
        assertEquals("F", Util.getStringFromJsonObject(post, "activity_type"))
        assertEquals("private", Util.getStringFromJsonObject(post, "post_privacy"))
        assertEquals(1, Util.getJsonArrayFromJsData(post, "feed_media").size)
    }
}
