/*
 * Tests the Feed tab's screens against the stub backend: the home timeline and its empty retry
 * state, liking, reporting, deleting, commenting, who liked a post and following them, a single
 * post opened by id, the new-post check, and sharing. openFeedTab signs in, builds a bare
 * FragmentActivity, starts Firebase when no app exists, registers the add-post button, and sends
 * the profile and timeline requests to the activity's FeedViewModel before adding the given
 * fragments. The first fragment fills the screen and later ones get zero height, so several
 * screens share one view model while only the first is laid out at full size. Rows are found by
 * forcing a tall layout on a RecyclerView and matching text anywhere inside each child.
 */
package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.FirebaseApp
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.GalleryPhotoVideoInfo
import com.garverel.farwide.screens.activities.PhotoVideoPickerActivity
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.stubbackend.reportReasons

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The Feed tab's home list, its post actions, comments, likes and the one-post screen, hosted in a
 * bare activity the way the main screen's sheets hold them, against the stub backend.
 */
@RunWith(RobolectricTestRunner::class)
class FeedScreensTest {
    /**
     * Caption prefix of a post the tests expect on the timeline. Post ids are looked up at runtime
     * by matching this prefix.
     */
    private val hunterPost = "Opening morning in the West Elks"

    private lateinit var activity: FragmentActivity
    private lateinit var vm: FeedViewModel

    /** Signs in, then does what opening the Feed tab does: profile and timeline requests. */
    private fun openFeedTab(email: String, password: String, vararg screens: Fragment) {
        // The account decides which timeline the tests see, for example an empty one for the guide
        // in emptyTimelineShowsTheRetryPanel.
        TestBackend.signIn(email, password)
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        // what Firebase's start-up provider does on a device (topic subscriptions after a post)
        if (FirebaseApp.getApps(activity).isEmpty()) FirebaseApp.initializeApp(activity)
        // the feed tab keeps its add-post button here for the home list
        Util.putKeyVal("feedFabButtonId", ExtendedFloatingActionButton(activity))
        vm = ViewModelProvider(activity)[FeedViewModel::class.java]
        // Both requests go out before any fragment attaches, and the fragments pick up the results
        // from the shared view model.
        vm.sendGetMyFeedProfileDataRequestToServer("")
        vm.sendGetRecentTimeLineFeedsRequestToServer("")
        screens.forEachIndexed { i, f ->
            val frame = FrameLayout(activity).apply { id = View.generateViewId() }
            root.addView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                if (i == 0) ViewGroup.LayoutParams.MATCH_PARENT else 0))
            activity.supportFragmentManager.beginTransaction().add(frame.id, f).commitNow()
        }
        // A non-empty user id shows that the profile reply has been handled.
        TestBackend.waitUntil { vm.getUserId().orEmpty().isNotEmpty() }
    }

    /**
     * Collects the text of every TextView under v, depth first, so buttons that extend TextView
     * are included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun row(recycler: RecyclerView, text: String): View? {
        // An exact 480x100000 measure makes even a long list lay out every row as a child. A
        // shorter height would leave later rows unbound and not found.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 100000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .firstOrNull { r -> texts(r).any { it.contains(text) } }
    }

    private fun homeRow(text: String): View? =
        row(activity.findViewById(R.id.homeFeedsRecycler), text)

    /**
     * Looks the id up in whichever dialog Robolectric recorded last, so it follows the most
     * recently shown sheet.
     */
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun homeListShowsTheTimeline() {
        openFeedTab("hunter@farwide.example", "hunter123", FeedHomeFragment.newInstance())
        TestBackend.waitUntil { homeRow(hunterPost) != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noInternetErrorLayout).visibility)
    }

    @Test
    fun emptyTimelineShowsTheRetryPanel() {
        // the guide follows nobody and has not posted
        openFeedTab("guide@farwide.example", "guide123", FeedHomeFragment.newInstance())
        TestBackend.waitUntil {
            activity.findViewById<View>(R.id.noInternetErrorLayout).visibility == View.VISIBLE
        }
        // After Tap to retry, the progress bar must be visible at once, before any reply arrives.
        activity.findViewById<View>(R.id.btnTapToRetry).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun likeAPostCountsOnTheServer() {
        openFeedTab("angler@farwide.example", "angler123", FeedHomeFragment.newInstance())
        TestBackend.waitUntil { homeRow(hunterPost) != null }
        val id = Util.getStringFromJsonObject(vm.recentTimeLineFeedsList.first { Util.getStringFromJsonObject(it, "caption").startsWith(hunterPost) }, "_id")
        // The like state before the click fixes the expected count. For example, 5 likes already
        // liked gives 4, and 5 likes not yet liked gives 6.
        val liked = Util.isFeedLiked(id)
        // A like label that is not a number is read as 0.
        val before = homeRow(hunterPost)!!.findViewById<TextView>(R.id.tvLike).text.toString().toIntOrNull() ?: 0
        val after = if (liked) before - 1 else before + 1
        homeRow(hunterPost)!!.findViewById<View>(R.id.ivLikeFeed).performClick()
        // the row is replaced by the post as the server now has it
        TestBackend.waitUntil {
            // return@waitUntil false keeps the wait going while no post details have arrived yet.
            Util.getIntFromJsData(vm.getFeedDetailsData() ?: return@waitUntil false, "total_likes", -1) == after
        }
        TestBackend.waitUntil { homeRow(hunterPost)?.findViewById<TextView>(R.id.tvLike)?.text.toString() == "$after" }
        assertEquals(!liked, Util.isFeedLiked(id))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun reportAPostWithAReason() {
        openFeedTab("angler@farwide.example", "angler123", FeedHomeFragment.newInstance())
        TestBackend.waitUntil { homeRow(hunterPost) != null }
        homeRow(hunterPost)!!.findViewById<View>(R.id.ivFeedOptions).performClick()
        dialogView(R.id.tvReportFeed).performClick()
        // the close X leaves the reasons without choosing one
        val reasons = ShadowDialog.getLatestDialog()
        // The close button must be shown before it is tapped, because the tap goes through its
        // on-screen position.
        TestBackend.waitUntil { dialogView(R.id.ivCloseBtn).isShown }
        TestBackend.tapOnScreen(dialogView(R.id.ivCloseBtn))
        assertFalse(reasons.isShowing)
        // Reason 7 staying unchecked shows that closing the sheet did not choose a reason.
        assertFalse(reasons.findViewById<RadioButton>(R.id.rbtnReportReason7).isChecked)
        homeRow(hunterPost)!!.findViewById<View>(R.id.ivFeedOptions).performClick()
        dialogView(R.id.tvReportFeed).performClick()
        // a tap on the row's radio reports, with the row's label as the reason
        TestBackend.waitUntil { dialogView(R.id.rbtnReportReason3).isShown }
        TestBackend.tapOnScreen(dialogView(R.id.rbtnReportReason3))
        TestBackend.waitUntil { dialogView(R.id.reportFeedConfirmationViewLayout).visibility == View.VISIBLE }
        // While the confirmation shows, the reasons container is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, dialogView(R.id.reportFeedReasonsContainerLayout).visibility)
        val id = Util.getStringFromJsonObject(vm.recentTimeLineFeedsList.first { Util.getStringFromJsonObject(it, "caption").startsWith(hunterPost) }, "_id")
        // The stub backend keeps the report reasons for each post id, and the latest one must
        // equal the label text of reason row 3.
        assertEquals((dialogView(R.id.tvReportReason3) as TextView).text.toString(), TestBackend.start().reportReasons(id).last())
        // the X, on screen with the thanks, closes the sheet
        val thanks = ShadowDialog.getLatestDialog()
        TestBackend.tapOnScreen(dialogView(R.id.ivCloseBtn))
        assertFalse(thanks.isShowing)
    }

    @Test
    fun deleteOwnPost() {
        TestBackend.signIn("hunter@farwide.example", "hunter123")
        // uptimeMillis makes the caption unique, so a post left behind by an earlier run is never
        // matched.
        val own = "Scouting the north ridge " + SystemClock.uptimeMillis()
        var posted = false
        // The post is created directly through the API before the tab opens, so the first timeline
        // load already includes it.
        com.garverel.farwide.BackendAPIController(com.garverel.farwide.BackendApiHandler()).postFeedRequest("",
            mutableMapOf("cmd" to "createFeed", "caption" to own, "activity_type" to "H",
                "post_privacy" to "public", "photos_params" to "", "v" to "2"), "createFeed") { posted = true }
        TestBackend.waitUntil { posted }
        openFeedTab("hunter@farwide.example", "hunter123", FeedHomeFragment.newInstance())
        TestBackend.waitUntil { homeRow(own) != null }
        homeRow(own)!!.findViewById<View>(R.id.ivFeedOptions).performClick()
        dialogView(R.id.tvDeleteFeed).performClick()
        // Also requiring the other post's row shows the list was rebuilt with content, not just
        // emptied.
        TestBackend.waitUntil { homeRow(own) == null && homeRow(hunterPost) != null }
        // A fresh timeline request checks that the server no longer returns the deleted post.
        vm.sendGetRecentTimeLineFeedsRequestToServer("")
        TestBackend.waitUntil { vm.recentTimeLineFeedsList.isNotEmpty() }
        assertTrue(vm.recentTimeLineFeedsList.none { it.toString().contains(own) })
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun commentOnAPost() {
        val comments = FeedCommentsFragment()
        // the comments fill the screen as their sheet does, the home list beneath them
        openFeedTab("angler@farwide.example", "angler123", comments, FeedHomeFragment.newInstance())
        TestBackend.waitUntil { homeRow(hunterPost) != null }
        // six comments on the post before
        val id = Util.getStringFromJsonObject(vm.recentTimeLineFeedsList.first { Util.getStringFromJsonObject(it, "caption").startsWith(hunterPost) }, "_id")
        var added = 0
        // Six comments are added through the API, each with its own tag and text, and the callback
        // counts the replies so the wait can require all six.
        repeat(6) {
            com.garverel.farwide.BackendAPIController(com.garverel.farwide.BackendApiHandler()).postFeedRequest("",
                mutableMapOf("cmd" to "addComment", "feed_id" to id, "text" to "Bugling at dawn $it", "parent_id" to "", "type" to "S"), "addComment$it") { added++ }
        }
        TestBackend.waitUntil { added == 6 }
        homeRow(hunterPost)!!.findViewById<View>(R.id.ivFeedComment).performClick()
        val screen = comments.requireView()
        TestBackend.waitUntil {
            // Ready means the post's description has loaded, at least six comments are in the view
            // model, and at least one comment row has been laid out.
            screen.findViewById<TextView>(R.id.tvPostDescription).text.toString().contains("West Elks") &&
                vm.getFeedCommentData().size >= 6 && screen.findViewById<RecyclerView>(R.id.feedCommentsRecycler).childCount > 0
        }
        val et = screen.findViewById<EditText>(R.id.etComment)
        // The comment field has to span the full width of the comments screen.
        assertEquals(screen.width, et.width)
        TestBackend.tapOnScreen(et)
        et.setText("Good luck up there")
        // the send icon sits at the end of the text field
        val r = Rect().also { et.getGlobalVisibleRect(it) }
        val t = SystemClock.uptimeMillis()
        // The touch lands half of the end compound padding in from the right edge, where the send
        // icon sits. For a right edge of 700 and a padding of 60, x is 670.
        val touch = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.right - et.compoundPaddingEnd / 2f, r.exactCenterY(), 0)
        // Only ACTION_DOWN is sent, dispatched from the root view so normal hit-testing routes it
        // to the field.
        et.rootView.dispatchTouchEvent(touch)
        TestBackend.waitUntil {
            vm.getFeedCommentData().any { Util.getStringFromJsonObject(it, "comment") == "Good luck up there" }
        }
        TestBackend.waitUntil { row(screen.findViewById(R.id.feedCommentsRecycler), "Good luck up there") != null }
    }

    @Test
    fun whoLikedMyPostAndFollowThem() {
        val likes = FeedLikesListFragment()
        openFeedTab("angler@farwide.example", "angler123", FeedHomeFragment.newInstance(), likes)
        TestBackend.waitUntil { homeRow(hunterPost) != null }
        // The post is liked first only when its count reads 0 or is not a number, so the likes
        // list has someone in it for the author to see.
        if (homeRow(hunterPost)!!.findViewById<TextView>(R.id.tvLike).text.toString().toIntOrNull() ?: 0 == 0) {
            homeRow(hunterPost)!!.findViewById<View>(R.id.ivLikeFeed).performClick()
            TestBackend.waitUntil { vm.getFeedDetailsData()?.let { Util.getIntFromJsData(it, "total_likes", 0) > 0 } == true }
        }
        // the author opens who liked the post
        TestBackend.signIn("hunter@farwide.example", "hunter123")
        homeRow(hunterPost)!!.findViewById<View>(R.id.tvLike).performClick()
        val list = likes.requireView().findViewById<RecyclerView>(R.id.likesListRecycler)
        TestBackend.waitUntil { row(list, "Sam Angler") != null }
        val follow = row(list, "Sam Angler")!!.findViewById<TextView>(R.id.btnFollowRemove)
        follow.performClick()
        // The button must read as following immediately after the click, before any server check.
        assertEquals(activity.getString(R.string.str_following), follow.text.toString())
        // The first liker's user_id is the id expected in the following list.
        val anglerId = Util.getStringFromJsonObject(vm.getFeedLikesList().value!!.first(), "user_id")
        var polls = 0
        TestBackend.waitUntil {
            // The following list is requested again on the first check and on every 50th check
            // after it, not on every poll.
            if (polls++ % 50 == 0) vm.sendGetFollowingListRequestToServer("")
            vm.getMyFollowingList().contains(anglerId)
        }
    }

    @Test
    fun onePostFromALink() {
        val detail = FeedDetailFragment()
        openFeedTab("hunter@farwide.example", "hunter123", detail)
        TestBackend.waitUntil { vm.recentTimeLineFeedsList.any { Util.getStringFromJsonObject(it, "caption").startsWith(hunterPost) } }
        val id = Util.getStringFromJsonObject(vm.recentTimeLineFeedsList.first { Util.getStringFromJsonObject(it, "caption").startsWith(hunterPost) }, "_id")
        // what the feed_id link and a notification do
        vm.sendGetFeedInfoRequestToServer(id, 10)
        // The detail fragment is expected to show the requested post in its own homeFeedsRecycler
        // once both the request and the flag are set.
        vm.setInitFeedDetailViewFlag(true)
        TestBackend.waitUntil { row(detail.requireView().findViewById(R.id.homeFeedsRecycler), hunterPost) != null }
        assertEquals(View.GONE, detail.requireView().findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun onePostThatIsGoneSaysNotFound() {
        val detail = FeedDetailFragment()
        openFeedTab("hunter@farwide.example", "hunter123", detail)
        vm.sendGetFeedInfoRequestToServer("000000000000000000000000", 10)
        // The test expects no post for this id, so the fragment must show its not-found view.
        vm.setInitFeedDetailViewFlag(true)
        TestBackend.waitUntil { detail.requireView().findViewById<View>(R.id.tvNotFound).visibility == View.VISIBLE }
    }

    @Test
    fun aPostNeedsAPhotoOrVideo() {
        val add = AddNewPostFragment()
        openFeedTab("hunter@farwide.example", "hunter123", add)
        add.requireView().findViewById<EditText>(R.id.etPostDescription).setText("Words only")
        add.requireView().findViewById<View>(R.id.tvShare).performClick()
        // A post with text but no photo or video is refused with this alert message.
        assertEquals("Please provide content to share.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun shareAPostToMyFeedAndAsALink() {
        openFeedTab("angler@farwide.example", "angler123", FeedHomeFragment.newInstance())
        TestBackend.waitUntil { homeRow(hunterPost) != null }
        homeRow(hunterPost)!!.findViewById<View>(R.id.ivFeedShare).performClick()
        dialogView(R.id.btnShareWithFriends).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // Sharing with friends starts an ACTION_CHOOSER intent, and its wrapped intent's text must
        // carry feed_id with the post's id.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val id = Util.getStringFromJsonObject(vm.recentTimeLineFeedsList.first { Util.getStringFromJsonObject(it, "caption").startsWith(hunterPost) }, "_id")
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("feed_id=$id"))

        homeRow(hunterPost)!!.findViewById<View>(R.id.ivFeedShare).performClick()
        // The second share opens the share-as-post sheet. Once laid out, its caption field must be
        // as wide as its parent.
        val caption = dialogView(R.id.etPostDescription) as EditText
        TestBackend.waitUntil { caption.width > 0 }
        assertEquals((caption.parent as View).width, caption.width)
        caption.setText("Worth a look")
        dialogView(R.id.btnSharePost).performClick()
        TestBackend.waitUntil {
            // The new post is recognized by a shared_feed._id equal to the original post's id
            // together with the typed caption.
            vm.recentTimeLineFeedsList.any { f ->
                Util.getStringFromJsData(f, arrayListOf("shared_feed", "_id"), "") == id &&
                    Util.getStringFromJsonObject(f, "caption") == "Worth a look"
            }
        }
        // After sharing, the home list's progress bar must not be left visible.
        assertFalse(activity.findViewById<View>(R.id.progressBar).visibility == View.VISIBLE)
    }
}
