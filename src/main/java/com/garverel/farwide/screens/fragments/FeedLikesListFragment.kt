/*
 * Shows, inside a bottom sheet, the users who liked a feed item, with a follow or unfollow button
 * on each row. Everything runs through the activity-scoped FeedViewModel. When a feed id arrives,
 * the sheet expands, a spinner appears and a back handler is installed. When the liked profiles
 * arrive, they fill the rows and the spinner is hidden. Following takes effect on the button at
 * once, while unfollowing first asks for confirmation in a dialog. Closing through the back icon
 * or system back collapses the sheet, restores the feed navigation sheet and asks the view model
 * to refresh profile and following data.
 */
package com.garverel.farwide.screens.fragments

import android.animation.AnimatorInflater
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.FeedLikesListRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import kotlinx.serialization.json.JsonObject

class FeedLikesListFragment : Fragment() {

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var likesListRecycler: RecyclerView
    /**
     * Both lists are handed to the adapter by reference, so they are changed in place and followed
     * by notifyDataSetChanged rather than reassigned.
     */
    private val likesList = ArrayList<JsonObject>()
    private lateinit var ivBackButton: ImageView
    /**
     * Holds user ids, and membership here decides whether a follow-button tap follows the user or
     * opens the unfollow popup.
     */
    private val followingList = ArrayList<String>()
    private lateinit var backPressedCallback: OnBackPressedCallback
    private lateinit var clParent: ConstraintLayout
    /**
     * Set only by the home-source observer and cleared after one close, so it sends back-to-home
     * exactly once.
     */
    var sourceFromHomeGroups = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed_likes_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity so this fragment shares one FeedViewModel instance with the
        // screens that open it.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        likesListRecycler = view.findViewById(R.id.likesListRecycler)
        clParent = view.findViewById(R.id.clParent)
        ivBackButton = view.findViewById(R.id.ivBackButton)

        likesListRecycler.layoutManager =
            LinearLayoutManager(requireContext()).apply { orientation = LinearLayoutManager.VERTICAL }
        likesListRecycler.adapter =
            FeedLikesListRecyclerAdapter(
                requireContext(),
                likesList,
                followingList,
                { clickedItem, btn ->
                    val userId =
                        Util.getStringFromJsonObject(clickedItem, "user_id")
                    val btnFollow = btn as MaterialButton
                    // Example: if "42" is already in followingList, the tap opens the unfollow
                    // popup. Otherwise the request is sent and "42" is added, so a second tap
                    // opens the popup.
                    if (followingList.contains(userId)) {
                        showUnfollowUserPopup(clickedItem, btnFollow)
                    } else {
                        feedViewModel.sendFollowUserRequestToServer(userId, clickedItem)
                        // The button is restyled to the following look right away, without waiting
                        // for a server response.
                        btnFollow.text = getString(R.string.str_following)
                        followingList.add(userId)
                        btnFollow.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.white
                            )
                        )
                        btnFollow.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.farwideTextColorGrey
                            )
                        )
                    }
                },
                { clickedItem, _ ->
                    val userID = Util.getStringFromJsData(
                        clickedItem,
                        arrayListOf("user_id"),
                        ""
                    )
                    // Tapping a row drops the parent to the 16f elevation animator before the
                    // chosen user id, or "" if missing, is passed to the view model.
                    clParent.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                        requireContext(),
                        R.animator.set_elevation_programatically_16f
                    )
                    feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)
                })

        feedViewModel.getSourceHomeToLikesList().observe(viewLifecycleOwner) { value ->
            if (value)
                sourceFromHomeGroups = value
        }

        feedViewModel.sourceFromCommentsToLikesCountScreen
            .observe(viewLifecycleOwner) {
                // When opened from comments, the parent is raised with the 21f animator, which
                // closeCurrentScreen later replaces with 16f.
                if (it) {
                    clParent.stateListAnimator =
                        AnimatorInflater.loadStateListAnimator(
                            requireContext(),
                            R.animator.set_elevation_programatically_21f
                        )
                }
            }

        feedViewModel.getFeedIdForLikesList().observe(viewLifecycleOwner) { feedId ->
            if (!feedId.isNullOrEmpty()) {
                // A null or empty id is ignored, and nothing happens unless a sheet is registered
                // under this name.
                val likesSheet = Util.getVal(Util.FarwideBottomSheets.FEED_LIKES_LIST_BOTTOMSHEET.sheetName)
                if (likesSheet != null) {
                    (likesSheet as CustomBottomSheet).apply {
                        // Swiping is disabled, so the sheet closes only through the back icon or
                        // system back, both of which run closeCurrentScreen.
                        this.setSwipeEnabled(false)
                        this.state = BottomSheetBehavior.STATE_EXPANDED
                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_LIKES_LIST_BOTTOMSHEET.sheetName)
                    }
                    // The list stays hidden and the spinner shown until getFeedLikesList delivers
                    // a non-empty list.
                    likesListRecycler.visibility = View.GONE
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                    // The back callback is re-registered for every new feed id.
                    handleBackPressed()
                }
            }
        }

        feedViewModel.getFeedLikesList().observe(viewLifecycleOwner) { profiles ->
            if (!profiles.isNullOrEmpty()) {
                followingList.clear()
                likesListRecycler.adapter?.notifyDataSetChanged()
                // followingList is refilled from the view model before the rows rebind, so each
                // button reflects the latest following data.
                followingList.addAll(feedViewModel.getMyFollowingList())
                likesList.clear()
                likesList.addAll(profiles)
                likesListRecycler.adapter?.notifyDataSetChanged()
                likesListRecycler.visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE
            }
        }

        ivBackButton.setOnClickListener {
            closeCurrentScreen()
        }

        feedViewModel.getUnfollowUserResponse().observe(viewLifecycleOwner) {
            // After a non-empty unfollow response, the spinner is hidden and followingList is
            // resynced, so the unfollowed id no longer counts as followed.
            if (!it.isNullOrEmpty()) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE
                followingList.clear()
                followingList.addAll(feedViewModel.getMyFollowingList())
            }
        }
    }

    private fun handleBackPressed() {
        // Any earlier callback is removed first, so this fragment keeps at most one registered.
        if (this::backPressedCallback.isInitialized) backPressedCallback.remove()
        backPressedCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    closeCurrentScreen()
                }
            }
        // Tied to viewLifecycleOwner, so the dispatcher also drops the callback when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    private fun closeCurrentScreen() {
        clParent.stateListAnimator = AnimatorInflater.loadStateListAnimator(
            requireContext(),
            R.animator.set_elevation_programatically_16f
        )
        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_LIKES_LIST_BOTTOMSHEET.sheetName)
        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
        try {
            // If the back icon is used before any feed id arrived, backPressedCallback is
            // uninitialized; reading it throws, and the empty catch absorbs that.
            backPressedCallback.remove()
        } catch (e: Exception) {
        }

        // These calls tell the comments screen that back navigation finished and reload the user's
        // feed profile and following list with an empty argument.
        feedViewModel.setbackToCommentsFromLikesListCompletedFlag(true)
        feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
        feedViewModel.sendGetFollowingListRequestToServer("")
        // Returns to home only when this list was opened from there, then clears the flag for the
        // next opening.
        if (sourceFromHomeGroups) {
            feedViewModel.setBackToHomeFromLikesList(true)
            sourceFromHomeGroups = false
        }
    }

    private fun showUnfollowUserPopup(userJson: JsonObject, btnView: View) {
        val viewPopup =
            layoutInflater.inflate(R.layout.unfollow_user_popup_layout, null)
        val bottomSheetPopupDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)

        // userName has already gone through fromHtml once here, and it is passed through fromHtml
        // again for the name label.
        val userName = Util.fromHtml(Util.getStringFromJsonObject(userJson, "name"))
        val userId = Util.getStringFromJsonObject(userJson, "user_id")

        bottomSheetPopupDialog.setContentView(viewPopup)
        bottomSheetPopupDialog.findViewById<TextView>(R.id.tvUserName)!!.text =
            Util.fromHtml(userName)
        bottomSheetPopupDialog.findViewById<TextView>(R.id.tvUserInitials)!!.text =
            Util.getUserShortNameForProfilePicView(userName)

        viewPopup.findViewById<TextView>(R.id.tvUnfollow).setOnClickListener {
            // The button switches back to the follow look at once, while followingList changes
            // only when the unfollow response observer resyncs it.
            feedViewModel.sendUnfollowUserRequestToServer(userId, userJson)
            setFollowButtonView(btnView as MaterialButton)
            bottomSheetPopupDialog.dismiss()
        }
        viewPopup.findViewById<TextView>(R.id.tvCancelUnfollow).setOnClickListener {
            bottomSheetPopupDialog.dismiss()
        }
        // The dialog cannot be cancelled, so only Unfollow or Cancel closes it.
        bottomSheetPopupDialog.setCancelable(false)
        bottomSheetPopupDialog.show()
    }

    /**
     * Reverses the following style set in the click handler, using a green tint with white text
     * and the follow label.
     */
    private fun setFollowButtonView(btnFollow: MaterialButton) {
        btnFollow.text = getString(R.string.str_follow)
        btnFollow.backgroundTintList = ColorStateList.valueOf(
            requireContext().getColor(
                R.color.fw_green_color
            )
        )
        btnFollow.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.white
            )
        )
    }
}
