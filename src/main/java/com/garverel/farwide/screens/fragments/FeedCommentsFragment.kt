/*
 * Shows one feed post's header and its comment thread in a bottom sheet, and handles posting
 * comments, replies, likes and deletes. Data comes in through LiveData flags on the
 * activity-scoped FeedViewModel. When the comments request completes, the fragment reads the post
 * JSON and the comment list from the view model, turns them into FeedCommentGroup items in
 * parseComments, and replaces the Groupie adapter's contents. User actions go back out as view
 * model requests. New comments and deletions are applied to the adapter at once, without waiting
 * for a reload. Reply mode lives in currentCommentData and currentCommentItem, and
 * closeCurrentScreen resets all of this state when the sheet closes.
 */
package com.garverel.farwide.screens.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import kotlinx.serialization.json.JsonObject

/**
 * The view fields are lateinit and are bound in onViewCreated, so touching them before the view
 * exists throws UninitializedPropertyAccessException.
 */
class FeedCommentsFragment : Fragment() {
    /**
     * Top-level comment groups built by parseComments; cleared and refilled on each successful
     * comments load, then handed to the adapter.
     */
    private var feedCommentsList = ArrayList<FeedCommentGroup>()
    private lateinit var feedCommentsRecycler: RecyclerView
    private lateinit var feedCommentGroupAdapter: GroupAdapter<GroupieViewHolder>
    private lateinit var ivBackButton: ImageView
    private lateinit var etComment: EditText
    private lateinit var commentEditTextContainer: ConstraintLayout
    private lateinit var tvPostTime: TextView
    private lateinit var tvUserName: TextView
    lateinit var ivLoader: ImageView
    private lateinit var cvProf: CardView
    private lateinit var tvUserInitials: TextView
    private lateinit var tvPostDescription: TextView
    /**
     * Made visible when the view-all-comments init flag turns true, and hidden again after every
     * comments-request completion.
     */
    lateinit var progressBarComments: FrameLayout
    private lateinit var ivUserPic: ImageView
    private lateinit var activityTypeIconContainer: FrameLayout
    private lateinit var ivActivityType: ImageView
    private lateinit var replyInfoFrame: FrameLayout
    private lateinit var ivClose: ImageView
    private lateinit var tvReplyingTo: TextView
    private lateinit var feedViewModel: FeedViewModel
    /**
     * The comment being replied to; while it is non-null, the next send is a reply and its
     * commentId becomes the new comment's parent id.
     */
    var currentCommentData: FeedComment? = null
    /**
     * The row that currentCommentData came from; its depth and expandableGroup decide the depth of
     * a new reply and where it is inserted.
     */
    var currentCommentItem: FeedCommentItem? = null
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Latched to true from the view model flag and reset in closeCurrentScreen after it is read.
     */
    var sourceFromFeedDetail = false
    /**
     * The reaction container passed in by a row's options callback; its isEnabled flag stops
     * repeat like taps from the popup until the comments-request completion enables it again.
     */
    lateinit var viewLikeUnlikeDialog: View
    /**
     * The like icon tapped last; it is disabled on tap and enabled again when the comments request
     * completes.
     */
    private lateinit var ivLikeView: ImageView

    private val service = BackendApiHandler()
    /**
     * Used here only to cancel pending named requests before a like or before moving to another
     * screen.
     */
    val apiController = BackendAPIController(service)
    /**
     * Set from the post's "_id" in loadFeedInfo; until feed info arrives it is empty, and any
     * request sent before then carries an empty id.
     */
    private var feedId: String = ""
    /**
     * The post author's id, read in loadFeedInfo; used for profile taps and for the profile
     * picture request.
     */
    var userID: String = ""


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated without attaching; the fragment manager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_feed_comments, container, false)
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so other feed screens share this instance and their flags reach
        // the observers below.
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        feedCommentsRecycler = view.findViewById(R.id.feedCommentsRecycler)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        etComment = view.findViewById(R.id.etComment)
        commentEditTextContainer = view.findViewById(R.id.commentEditTextContainer)
        tvPostTime = view.findViewById(R.id.tvPostTime)
        tvUserName = view.findViewById(R.id.tvUserName)
        ivLoader = view.findViewById(R.id.ivLoader)
        cvProf = view.findViewById(R.id.userPicContainer)
        tvUserInitials = view.findViewById(R.id.tvUserInitials)
        tvPostDescription = view.findViewById(R.id.tvPostDescription)
        progressBarComments = view.findViewById(R.id.progressBarComments)
        ivUserPic = view.findViewById(R.id.ivUserPic)
        ivActivityType = view.findViewById(R.id.ivActivityType)
        activityTypeIconContainer = view.findViewById(R.id.activityTypeIconContainer)
        replyInfoFrame = view.findViewById(R.id.replyInfoFrame)
        ivClose = view.findViewById(R.id.ivClose)
        tvReplyingTo = view.findViewById(R.id.tvReplyingTo)

        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)

        feedViewModel.sourceFromDetailsToCommentsScreen
            .observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(b: Boolean) {
                    // Only true is latched; the view model flag is reset to false right away, so a
                    // later opening from somewhere else does not inherit it. The false this
                    // delivers is ignored.
                    if (b) {
                        sourceFromFeedDetail = b
                        feedViewModel.sendSetSourceFromDetailsToCommentsScreen(false)
                    }
                }
            })

        feedViewModel.getInitViewAllComments()
            .observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(b: Boolean) {
                    if (b) {
                        // The spinner stays up until the comments-request observer hides it; the
                        // back callback is registered so that back closes this sheet.
                        progressBarComments.visibility = View.VISIBLE
                        handleBackPressed()
                    }
                }
            })
        // Tapping the avatar or the name opens the post author's profile, using the userID that
        // loadFeedInfo set.
        cvProf.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)
            }
        })
        tvUserName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)
            }
        })

        // Starts with whatever feedCommentsList holds; the comments observer fills it later.
        feedCommentGroupAdapter = GroupAdapter<GroupieViewHolder>().apply {
            addAll(feedCommentsList)
        }

        // The grid uses the adapter's span count and span lookup, so each Groupie item can set its
        // own span width.
        val gridLayoutManager =
            GridLayoutManager(requireContext(), feedCommentGroupAdapter.spanCount).apply {
                spanSizeLookup = feedCommentGroupAdapter.spanSizeLookup
            }
        feedCommentsRecycler.apply {
            layoutManager = gridLayoutManager
            adapter = feedCommentGroupAdapter
        }

        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {               }
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {            }
            override fun afterTextChanged(p0: Editable?) {
                // The send icon is light when the text is empty or only whitespace, and coloured
                // otherwise; for example, "  " trims to "" and stays light.
                if (p0 == null || p0.length == 0 || p0.toString().trim().length <= 0) {
                    etComment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.send_light, 0)
                } else {
                    etComment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.send_color, 0)
                }
            }
        })

        etComment.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // A touch on the trailing compound drawable acts as the send button
                if (event.x >= (v as TextView).width - v.compoundPaddingEnd) {
                    // Whitespace-only text does not send; the touch falls through to the false
                    // return, so the EditText handles it normally.
                    if (TextUtils.getTrimmedLength(etComment.text) > 0) {
                        // An empty id means a top-level comment; otherwise it is the parent id of
                        // the reply.
                        val commentId = currentCommentData?.commentId ?: ""

                        // The request goes out first, then a local row is inserted right away. It
                        // has an empty id and times and zero likes, and stays until the next full
                        // reload replaces the list.
                        feedViewModel.sendAddCommentRequestToServer(
                            feedId,
                            etComment.text.toString(),
                            commentId
                        )
                        // Arguments follow the order used in parseComments: comment id, parent id,
                        // user id, user name, text, create time, update time, likes, children.
                        val comment = FeedComment(
                            "",
                            commentId,
                            Util.feedUserId,
                            Util.userName,
                            etComment.text.toString(),
                            "",
                            "",
                            0,
                            ArrayList()
                        )

                        // A top-level comment is depth 0 and a reply is one deeper than the row
                        // replied to; replying to a depth-0 row gives 1, and replying to a depth-1
                        // row gives 2.
                        val depth = if (commentId.isEmpty()) 0 else (currentCommentItem?.depth ?: 0) + 1
                        val newComment = FeedCommentGroup(
                            requireContext(),
                            comment,
                            { commentItem, feedReactionViewContainer ->
                                try {
                                    // Kept so the options popup can disable this container while a
                                    // like request is pending.
                                    viewLikeUnlikeDialog = feedReactionViewContainer
                                } catch (e: Exception) {
                                }
                                showCommentOptionsPopup(
                                    commentItem,
                                    feedReactionViewContainer as ConstraintLayout
                                )
                            },
                            { feedComment, likeBtnView, ivLike->
                                try {
                                    // The icon is disabled to block repeat taps until the
                                    // comments-request completion enables it again.
                                    ivLikeView = ivLike
                                    ivLikeView.isEnabled = false
                                } catch (e: Exception) {
                                }
                                likeClickCallBack(feedComment,likeBtnView)
                            },
                            { commentItem, commentBtn ->
                                sendReplyToComment(commentItem)
                            },
                            { commentItem1,_ ->
                                apiController.cancelRequest("getRecentFeedComments")
                                apiController.cancelRequest("likeComment")
                                apiController.cancelRequest("unlikeComment")
                                // Marks the comments screen as the source, so the likes screen can
                                // return here, and passes the post id for the likes list.
                                feedViewModel.sendSetSourceFromCommentsToLikesCountScreen(true)
                                feedViewModel.setFeedIdForLikesList(feedId)
                            },
                            {
                                apiController.cancelRequest("getRecentFeedComments")
                                apiController.cancelRequest("likeComment")
                                apiController.cancelRequest("unlikeComment")
                                // The profile callback receives the user id of the tapped author.
                                feedViewModel.setClickedUserFromEventsDetailsWithUserID(it)
                            },
                            depth = depth
                        )

                        // A top-level comment goes to adapter position 0, so the newest one shows
                        // first; notifyDataSetChanged redraws every row.
                        if (commentId.isEmpty()) {
                            feedCommentGroupAdapter.add(0, newComment)
                            feedCommentGroupAdapter.notifyDataSetChanged()
                        } else {
                            if (currentCommentData != null) {
                                // The reply is added both to the parent's data children and to the
                                // parent row's group, so the data and the displayed tree match.
                                currentCommentData?.children?.add(comment)
                                (currentCommentItem?.expandableGroup as FeedCommentGroup).addWithRef(
                                    newComment
                                )
                                feedCommentGroupAdapter.notifyDataSetChanged()
                            }
                        }
                        // After a send, the text is cleared, the keyboard hidden and reply mode
                        // dropped; returning true consumes the touch so the EditText does not also
                        // act on it.
                        etComment.text.clear()
                        hideSoftKeyboard(etComment)
                        etComment.clearFocus()

                        replyInfoFrame.visibility = View.GONE
                        currentCommentItem = null
                        currentCommentData = null
                        return true
                    }
                }
                // Touches outside the icon area, or with nothing to send, go on to the EditText
                // for normal cursor and focus handling.
                return false
            }
        })

        // Cancels reply mode without clearing the typed text, so the next send becomes a top-level
        // comment.
        ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                replyInfoFrame.visibility = View.GONE
                currentCommentItem = null
                currentCommentData = null
            }
        })

        // Each time feed details arrive, the header is refreshed from the view model's cached
        // JSON; loadFeedInfo ignores an empty object.
        feedViewModel.getFeedDetailsRequestForCommentsCompletedFlag()
            .observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(b: Boolean) {
                    val feedObj = feedViewModel.feedJsonForViewComments
                    loadFeedInfo(feedObj)
                }
            })

        feedViewModel.getBackToCommentsFromLikesListCompletedFlag()
            .observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(b: Boolean) {
                    // Coming back from the likes list restores this sheet's bottom navigation
                    // state.
                    Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
                }
            })

        feedViewModel.getGetFeedCommentsRequestCompletedFlag()
            .observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(b: Boolean) {
                    try {
                        // The like controls are enabled again whether the load succeeded or not;
                        // isInitialized checks avoid the lateinit exception when no like was
                        // tapped.
                        if (this@FeedCommentsFragment::ivLikeView.isInitialized) {
                            ivLikeView.isEnabled = true
                        }
                        if (this@FeedCommentsFragment::viewLikeUnlikeDialog.isInitialized) {
                            viewLikeUnlikeDialog.isEnabled = true
                        }
                    } catch (e: Exception) {
                    }
                    // On success the list is rebuilt in full: the list and adapter are cleared,
                    // the header is read again, then the comments are parsed, expanded and added.
                    if (b) {
                        feedCommentsList.clear()
                        feedCommentGroupAdapter.clear()
                        feedCommentGroupAdapter.notifyDataSetChanged()

                        val feedObj = feedViewModel.feedJsonForViewComments
                        loadFeedInfo(feedObj)

                        val commentsData = feedViewModel.getFeedCommentData()
                        parseComments(commentsData)

                        // Every top-level group is expanded, so replies show without a tap.
                        feedCommentsList.forEach { group ->
                            group.isExpanded = true
                        }

                        feedCommentGroupAdapter.addAll(feedCommentsList)
                        feedCommentGroupAdapter.notifyDataSetChanged()
                        // The back callback is registered again after each load; handleBackPressed
                        // keeps only one.
                        handleBackPressed()
                    }
                    // The spinner is hidden whatever the outcome.
                    progressBarComments.visibility = View.GONE
                }
            })

        ivBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                closeCurrentScreen()
            }
        })
    }

    /**
     * Any earlier callback is removed before a new one is added, so only one is live. The
     * dispatcher calls later-added callbacks first, so this one runs before older handlers, and it
     * is bound to viewLifecycleOwner, so it is dropped with the view.
     */
    private fun handleBackPressed() {
        if (this::backPressedCallback.isInitialized) {
            backPressedCallback.remove()
        }
        backPressedCallback =
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    closeCurrentScreen()
                    // The activity's back has already selected the Map tab, which hides every
                    // other sheet, the earlier feed screen too: the bar stays with the map.
                    Util.setBottomNavVisibility(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
                }
            }
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressedCallback
        )
    }

    /**
     * The previous feed screen is popped before this sheet hides, and the post's info is requested
     * again through the view model. Then all reply, text and list state is reset, and the bottom
     * navigation is chosen from the popped name.
     */
    private fun closeCurrentScreen() {
        Util.hideSoftKeyboard(requireContext(), replyInfoFrame)
        // Holds the name of the earlier sheet; it is empty when there is none.
        val prevFeedScreen = Util.popFeedScreen()
        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
        feedViewModel.sendGetFeedInfoRequestToServer(feedId)
        feedCommentsList.clear()
        etComment.setText("")
        replyInfoFrame.visibility = View.GONE
        currentCommentItem = null
        currentCommentData = null
        feedCommentGroupAdapter.clear()
        // Row views are removed from the RecyclerView as well as cleared from the adapter.
        feedCommentsRecycler.removeAllViewsInLayout()
        feedCommentsRecycler.removeAllViews()
        // LiveData hands its current value to new observers, so resetting to false keeps a new
        // view from seeing a stale true and showing the spinner again.
        feedViewModel.setInitViewAllComments(false)

        try {
            // backPressedCallback is lateinit and stays uninitialized if no load ever registered
            // it; accessing it then throws, which the catch absorbs.
            backPressedCallback.remove()
        } catch (ex: java.lang.Exception) {
        }

        // With no earlier feed screen, both branches show the feeds navigation sheet and set the
        // back-to-home flag; the detail branch also clears the latch.
        if (prevFeedScreen.length == 0) {
            if (sourceFromFeedDetail) {
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
                feedViewModel.setBackCommentToHomeFlag(true)
                sourceFromFeedDetail = false
            } else {
                feedViewModel.setBackCommentToHomeFlag(true)
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
            }
        } else {
            Util.setBottomNavVisibility(prevFeedScreen)
        }
    }

    /**
     * The picture is shown first and the initials hidden; a failed load swaps them. Returning true
     * from onLoadFailed stops Glide from setting an error drawable on the target, and false from
     * onResourceReady lets Glide set the loaded image.
     */
    private fun loadUserProfilePic(
        ivUserPic: ImageView,
        imageUrl: String,
        userInitials: TextView
    ) {
        ivUserPic.visibility = View.VISIBLE
        userInitials.visibility = View.GONE

        val listener = object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                ivUserPic.visibility = View.GONE
                userInitials.visibility = View.VISIBLE
                return true
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }
        }
        GlideApp.with(requireContext())
            .load(imageUrl)
            .listener(listener)
            .into(ivUserPic)
    }

    /**
     * An empty JSON object leaves the current header untouched. Otherwise it fills the name,
     * feedId, comment input visibility, caption, activity icon, author id and picture, and the
     * post time.
     */
    private fun loadFeedInfo(feedData: JsonObject) {
        if (feedData.isEmpty()) {
            return
        }
        val userName =
            Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), ""))
        this.tvUserName.text = Util.fromHtml(userName)
        feedId = Util.getStringFromJsonObject(feedData, "_id")
        val disableComments =
            Util.getStringFromJsData(feedData, arrayListOf("feed_config", "disable_comments"), "")
        // Only the exact string "true" hides the input; any other value, including the "" default
        // for a missing key, shows it.
        if (disableComments.contentEquals("true")) {
            commentEditTextContainer.visibility = View.GONE
        } else {
            commentEditTextContainer.visibility = View.VISIBLE
        }
        // Initials come from the name and are shown only if the picture fails to load.
        this.tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)


        val description = Util.getStringFromJsonObject(feedData, "caption")
        // An empty caption hides the description view entirely, so it takes no space.
        if (description.isEmpty()) {
            tvPostDescription.visibility = View.GONE
        } else {
            tvPostDescription.text = description
            tvPostDescription.visibility = View.VISIBLE
        }

        val activityType = Util.getStringFromJsonObject(feedData, "activity_type")
        ivActivityType.visibility = View.VISIBLE
        activityTypeIconContainer.visibility = View.VISIBLE
        // The author id is read from the nested user_info object, with "" as the default.
        userID = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
        val userProfilePicUrl = "https://search.app.example/profilePic?mseq=" + userID
        // The picture starts hidden; loadUserProfilePic shows it again and handles failure.
        ivUserPic.visibility = View.GONE
        if (userProfilePicUrl.isNotEmpty()) {
            loadUserProfilePic(ivUserPic, userProfilePicUrl, tvUserInitials)
        }

        // "H" shows the hunting icon and "F" the fishing icon; any other value, including empty,
        // hides the icon container.
        if (activityType.contentEquals("H")) {
            ivActivityType.setImageResource(R.drawable.sm_hunting_icon)
        } else if (activityType.contentEquals("F")) {
            ivActivityType.setImageResource(R.drawable.sm_fishing_icon)
        } else {
            activityTypeIconContainer.visibility = View.GONE
        }

        // The time caption is built from update_time, not create_time.
        val postDate = Util.getFeedTimeCaption(
            Util.getStringFromJsonObject(
                feedData, "update_time"
            )
        )
        tvPostTime.text = postDate
    }

    /**
     * Builds a two-level tree. Each top-level JSON object becomes a FeedComment with an empty
     * parent id. Each entry of its "reactions" array becomes a child with that comment's id as
     * parent and no children of its own. A comment with two reactions gives one group whose
     * comment has two children; a missing "reactions" key gives none.
     */
    private fun parseComments(commentsList: ArrayList<JsonObject>) {
        feedViewModel.getUserId()

        // Cleared first so that repeated loads do not duplicate groups.
        feedCommentsList.clear()

        for (commentObj in commentsList) {
            val commentData = commentObj.jsonObject
            val commentId = Util.getStringFromJsonObject(commentData, "comment_id")
            val commentUserId = Util.getStringFromJsonObject(commentData, "user_id")
            val name = Util.getStringFromJsonObject(commentData, "name")
            val comment = Util.getStringFromJsonObject(commentData, "comment")
            val createTime = Util.getStringFromJsonObject(commentData, "create_time")
            val updateTime = Util.getStringFromJsonObject(commentData, "update_time")
            val totalLikes = Util.getIntFromJsData(commentData, "total_likes", 0)
            val children = ArrayList<FeedComment>()

            if (commentData.contains("reactions")) {
                val replies = Util.getJsonArrayFromJsData(commentData, "reactions")
                for (reply in replies) {
                    val replyData = reply.jsonObject
                    val replyToCommentId =
                        Util.getStringFromJsonObject(replyData, "comment_id")
                    val replyToUserId = Util.getStringFromJsonObject(replyData, "user_id")
                    val replyToName = Util.getStringFromJsonObject(replyData, "name")
                    val replyToComment = Util.getStringFromJsonObject(replyData, "comment")
                    val replyToCreateTime =
                        Util.getStringFromJsonObject(replyData, "create_time")
                    val replyToUpdateTime =
                        Util.getStringFromJsonObject(replyData, "update_time")
                    val totalLikesToReply = Util.getIntFromJsData(replyData, "total_likes", 0)
                    val childToCommentChildren = ArrayList<FeedComment>()

                    val newReply = FeedComment(
                        replyToCommentId,
                        commentId,
                        replyToUserId,
                        replyToName,
                        replyToComment,
                        replyToCreateTime,
                        replyToUpdateTime,
                        totalLikesToReply,
                        childToCommentChildren
                    )

                    children.add(newReply)
                }
            }

            // The parent id is empty here, which marks a top-level comment for likes, deletes and
            // reply depth.
            val newComment = FeedComment(
                commentId,
                "",
                commentUserId,
                name,
                comment,
                createTime,
                updateTime,
                totalLikes,
                children
            )

            val groupElement = FeedCommentGroup(requireContext(),
                newComment,
                {commentItem1,viewLikeUnlikeDialog ->
                    this@FeedCommentsFragment.viewLikeUnlikeDialog = viewLikeUnlikeDialog
                    showCommentOptionsPopup(commentItem1,viewLikeUnlikeDialog as ConstraintLayout)
                },
                {feedComment,likeBtn, ivLike ->
                    ivLikeView = ivLike
                    ivLikeView.isEnabled = false
                    likeClickCallBack(feedComment,likeBtn)
                },
                {clickedComment,view ->
                    sendReplyToComment(clickedComment)
                },
                {commentItem1,_ ->
                    apiController.cancelRequest("getRecentFeedComments")
                    apiController.cancelRequest("likeComment")
                    apiController.cancelRequest("unlikeComment")
                    feedViewModel.sendSetSourceFromCommentsToLikesCountScreen(true)
                    // Fetches the likes list for this single comment, using its parent id and its
                    // own id.
                    feedViewModel.fetchCommentLikesListFromServer(feedId,commentItem1.comment.parentCommentId, commentItem1.comment.commentId)
                },
                {
                    apiController.cancelRequest("getRecentFeedComments")
                    apiController.cancelRequest("likeComment")
                    apiController.cancelRequest("unlikeComment")
                    // Marks the comments screen as the source before the user profile opens.
                    feedViewModel.sendSetSourceFromCommentsToUserScreen(true)
                    feedViewModel.setClickedUserFromEventsDetailsWithUserID(it)
                })
            // Groups are kept in server order; the adapter receives them only after the caller
            // expands them.
            feedCommentsList.add(groupElement)
        }
    }

    /**
     * Cancels the pending comment fetch and any like or unlike first, so only the latest like
     * request stays pending. The liked state comes from Util.isCommentLiked: a liked comment sends
     * false (unlike), otherwise true (like).
     */
    fun likeClickCallBack(comment: FeedComment,commentReactionViewContainer: View){
        apiController.cancelRequest("getRecentFeedComments")
        apiController.cancelRequest("likeComment")
        apiController.cancelRequest("unlikeComment")
        try{
            if(Util.isCommentLiked(comment.commentId)) { // Unlike case.
                feedViewModel.sendLikeUnlikeCommentRequestToServer(
                    feedId,
                    comment.commentId,
                    comment.parentCommentId,
                    false
                )
            } else {
                feedViewModel.sendLikeUnlikeCommentRequestToServer(
                    feedId,
                    comment.commentId,
                    comment.parentCommentId,
                    true
                )
            }
        } catch(ex: java.lang.Exception) { }
    }

    /**
     * Enters reply mode: it focuses the input, shows a banner with the author's name, and stores
     * the comment and its row for the next send.
     */
    fun sendReplyToComment(clickedComment: FeedCommentItem) {
        etComment.requestFocus()
        replyInfoFrame.visibility = View.VISIBLE
        currentCommentData = clickedComment.comment
        tvReplyingTo.text = "Replying to " + currentCommentData?.userName
        currentCommentItem = clickedComment
    }


    /**
     * Opens a bottom sheet with like, reply, delete and cancel for one comment. likeFlag is the
     * value sent, true to like and false to unlike. Own comments hide reply and keep delete. Other
     * people's comments hide delete, and also hide reply when depth is above 0, so someone else's
     * depth-1 reply shows only like and cancel.
     */
    fun showCommentOptionsPopup(commentItem: FeedCommentItem, commentReactionViewContainer: ConstraintLayout) {
        val view = layoutInflater.inflate(R.layout.comment_click_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        var likeFlag = false
        val clickedCommentData = commentItem.comment

        dialog.setContentView(view)
        if (Util.isCommentLiked(clickedCommentData.commentId)) {
            (view.findViewById<TextView>(R.id.tvLikeComment)).text =
                getString(R.string.str_unlike)
            likeFlag = false
        } else {
            (view.findViewById<TextView>(R.id.tvLikeComment)).text = getString(R.string.str_like)
            likeFlag = true
        }
        if(clickedCommentData.userId.contentEquals(Util.feedUserId)) {
            (view.findViewById<TextView>(R.id.tvReplyComment)).visibility = View.GONE
        } else {
            if(commentItem.depth > 0){
                (view.findViewById<TextView>(R.id.tvReplyComment)).visibility = View.GONE
            }
            (view.findViewById<TextView>(R.id.tvDeleteComment)).visibility = View.GONE
        }
        (view.findViewById<TextView>(R.id.tvLikeComment))
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // A like is sent only while the container is enabled, and it is disabled until
                    // the comments request completes; the popup closes in either case.
                    if(viewLikeUnlikeDialog.isEnabled) {
                        viewLikeUnlikeDialog.isEnabled = false
                        try {
                            feedViewModel.sendLikeUnlikeCommentRequestToServer(
                                feedId,
                                clickedCommentData.commentId,
                                clickedCommentData.parentCommentId,
                                likeFlag
                            )
                        } catch (e: java.lang.Exception) {
                        }
                    }
                    dialog.dismiss()
                }
            })
        (view.findViewById<TextView>(R.id.tvReplyComment))
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    sendReplyToComment(commentItem)
                    dialog.dismiss()
                }
            })
        (view.findViewById<TextView>(R.id.tvDeleteComment))
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The delete request goes out, and the row is removed locally at once, without
                    // waiting for a reload.
                    feedViewModel.sendDeleteCommentRequestToServer(
                        feedId,
                        clickedCommentData.commentId,
                        clickedCommentData.parentCommentId
                    )
                    // A top-level group is removed from the adapter; a nested reply is removed
                    // from its parent group.
                    if(commentItem.depth == 0){
                        try{
                            feedCommentGroupAdapter.remove(commentItem.expandableGroup)
                        } catch (e: java.lang.Exception){  }
                    }
                    else {
                        (commentItem.expandableGroup as FeedCommentGroup).parentGroup?.remove(commentItem.expandableGroup)
                    }
                    feedCommentGroupAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                }
            })
        (view.findViewById<TextView>(R.id.tvCancel))
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    dialog.dismiss()
                }
            })
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * The keyboard is hidden only if the view takes focus; flags 0 means no special hide options.
     */
    fun hideSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
