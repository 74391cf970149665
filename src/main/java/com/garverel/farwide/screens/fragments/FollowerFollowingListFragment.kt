/*
 * Shows a searchable list of either the followers or the followings of one user, chosen by the
 * first fragment argument, with the second argument as that user's id. onViewCreated binds the
 * views, asks the activity-scoped FeedViewModel for the list and then reacts only through LiveData
 * observers: list arrivals replace usersList, action responses hide the progress bar and refresh
 * myFollowerFollowingList, and flags reset the search box or show the loading state. setAdapter
 * rebuilds the adapter from either usersList or a filtered copy, and its row callbacks route
 * button taps by the button's current caption to remove, follow or unfollow. Views and
 * feedViewModel must be assigned before any observer is registered, since every observer touches
 * them.
 */
package com.garverel.farwide.screens.fragments

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.FollowerFollowingRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * Bundle key for the list-type caption; onCreate reads it into param1, which is later compared
 * against the followers and following string resources.
 */
private const val ARG_PARAM1 = "param1"
/**
 * Bundle key for the id of the user whose list is shown; onCreate reads it into param2, which
 * becomes userId.
 */
private const val ARG_PARAM2 = "param2"

/**
 * Both list types use this one class; strParam decides which list requests, observers and empty
 * views apply to this instance.
 */
class FollowerFollowingListFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var followerFollowingRecycler : RecyclerView
    private val usersList = ArrayList<JsonObject>()
    /**
     * Filled alongside usersList whenever a list arrives.
     */
    private val realUsersList = ArrayList<JsonObject>()
    private lateinit var noFollowersViewContainer : ConstraintLayout
    private lateinit var noFollowingViewContainer : ConstraintLayout
    /**
     * Strings taken from the view model's getMyFollowersList or getMyFollowingList, matching the
     * list type, and handed to every adapter built by setAdapter.
     */
    private val myFollowerFollowingList = ArrayList<String>()
    private val userCount = 15
    lateinit var etSearchList : EditText
    private lateinit var progressBar : FrameLayout
    private lateinit var feedViewModel : FeedViewModel
    /**
     * Passed to the adapter; true only when strParam equals the followers caption.
     */
    private var isListTypeFollower = false
    var userId = ""

    var strParam = ""
    lateinit var ivLoader : ImageView
    /**
     * Starts as the remove or following caption by list type, then is overwritten with the text of
     * whichever row button was last tapped; the remove and unfollow response observers act only
     * when it matches their caption.
     */
    private var btnCaption = ""

    /**
     * Only copies the arguments here; all view work waits for onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_follower_following_list, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so every fragment of that activity that asks this way gets the
        // same FeedViewModel and sees the same LiveData values; this is why several observers
        // below also check strParam.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        followerFollowingRecycler = view.findViewById(R.id.followerFollowingRecycler)
        noFollowersViewContainer = view.findViewById(R.id.noFollowersViewContainer)
        noFollowingViewContainer = view.findViewById(R.id.noFollowingViewContainer)
        ivLoader = view.findViewById(R.id.ivLoader)
        progressBar = view.findViewById(R.id.progressBar)
        etSearchList = view.findViewById(R.id.etSearchList)

        followerFollowingRecycler.layoutManager = LinearLayoutManager(requireContext()).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        // On a true clear flag, empties the backing list and the view model's list copy, then
        // redraws the current adapter, if any.
        feedViewModel.clearFollowersFollowings.observe(viewLifecycleOwner) {
            if (it) {
                usersList.clear()
                myFollowerFollowingList.clear()
                followerFollowingRecycler.adapter?.notifyDataSetChanged()
            }
        }

        Glide.with(requireContext())
            .load(R.drawable.loader)
            .into(ivLoader)

        // A missing or empty first argument falls back to the followers caption, so a fragment
        // made without arguments shows followers.
        strParam = if (param1.isNullOrEmpty()) {
            getString(R.string.str_followers)
        } else {
            param1!!
        }

        // A missing second argument leaves userId as an empty string, which is then sent as-is in
        // the list request.
        userId = if (param2.isNullOrEmpty()) {
            ""
        } else {
            param2!!
        }

        // The first argument must equal the localized followers string exactly to select
        // followers; any other text selects followings. Example:
        // newInstance(getString(R.string.str_following), "42") requests followings for "42", sets
        // btnCaption to the following caption and isListTypeFollower to false.
        if (strParam == getString(R.string.str_followers)) {
            //send followers list request to server
            feedViewModel.sendGetFollowersListRequestToServer(userId)
            btnCaption = getString(R.string.str_remove)
            isListTypeFollower = true
        } else {
            //send following list request to server
            feedViewModel.sendGetFollowingListRequestToServer(userId)
            btnCaption = getString(R.string.str_following)
            isListTypeFollower = false
        }

        etSearchList.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int){}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int){}

            // Runs synchronously on every setText call in this fragment as well as on typing, so
            // each setText below also rebuilds the adapter through one of the setAdapter calls
            // here.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    progressBar.visibility = View.VISIBLE
                    val filteredList = ArrayList<JsonObject>()
                    for (user in usersList) {
                        val userFullName = Util.getStringFromJsonObject(user, "name")
                        Util.getStringFromJsonObject(user,"user_id")
                        val name: String = userFullName!!.lowercase()
                        // Case-insensitive substring test done by sliding the query over the name.
                        // Example: query "an" on "Dana" gives name "dana", y from 0 to 4-2=2, and
                        // regionMatches succeeds at y=1. If the query is longer than the name, the
                        // range is empty and the user is skipped.
                        for (y in 0..(name.length - s.toString().lowercase().length)) {
                            if (name.regionMatches(
                                    y,
                                    s.toString().lowercase(),
                                    0,
                                    s.toString().length,
                                    false
                                )
                            ) {
                                // A query can match at several offsets, such as "an" in "ananya",
                                // so the check keeps each user in the filtered list once.
                                if (!filteredList.contains(user)) {
                                    filteredList.add(user)
                                }
                            }
                        }
                    }
                    // The filtered list is a new ArrayList each time, so later removals from
                    // usersList do not change what this adapter shows until the watcher runs
                    // again.
                    setAdapter(filteredList)
                } else {
                    // An empty query shows the full backing list again.
                    setAdapter(usersList)
                }
            }

        })

        // Creates an adapter over the still-empty usersList so that the notifyDataSetChanged calls
        // in the observers have an adapter to update.
        setAdapter(usersList)


        // Each entry whose value is true has its key removed from usersList. The view model's
        // followers copy is then reloaded and the adapter redrawn.
        feedViewModel.removeFollowerResponse.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                if (btnCaption == getString(R.string.str_remove)) {
                    progressBar.visibility = View.GONE
                    for (data in it) {
                        if (data.value) {
                            usersList.remove(data.key)
                        }

                        myFollowerFollowingList.clear()
                        myFollowerFollowingList.addAll(feedViewModel.getMyFollowersList())
                    }

                    followerFollowingRecycler.adapter?.notifyDataSetChanged()
                }
            }
        }

        // Only reloads the view model's following copy; the row stays in usersList, and its button
        // was already switched to Follow when the unfollow was confirmed.
        feedViewModel.unfollowUserResponse.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                if (btnCaption == getString(R.string.str_following)) {
                    progressBar.visibility = View.GONE
                    for (data in it) {
                        myFollowerFollowingList.clear()
                        myFollowerFollowingList.addAll(feedViewModel.getMyFollowingList())
                    }
                }
            }
        }

        // Setting the flag back to false means an observer attached later, which LiveData hands
        // the latest value on attach, does not clear the search box again.
        feedViewModel.initClearSearchText.observe(viewLifecycleOwner) {
            if (it) {
                etSearchList.setText("")
                feedViewModel.setClearSearchTextFlag(false)
            }
        }

        // Reacts only in a followers-type fragment: clears the search, hides the list and both
        // empty views, and shows the loading overlay until the next followers list arrives.
        feedViewModel.initFollowerView.observe(viewLifecycleOwner) {
            if (it) {
                if (strParam == getString(R.string.str_followers)) {
                    etSearchList.setText("")
                    followerFollowingRecycler.visibility = View.GONE
                    noFollowersViewContainer.visibility = View.GONE
                    noFollowingViewContainer.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
            }
        }

        // Same reset as above, limited to a following-type fragment.
        feedViewModel.initFollowingView.observe(viewLifecycleOwner) {
            if (it) {
                if (strParam == getString(R.string.str_following)) {
                    etSearchList.setText("")
                    followerFollowingRecycler.visibility = View.GONE
                    noFollowersViewContainer.visibility = View.GONE
                    noFollowingViewContainer.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
            }
        }

        // A non-empty list for a followers-type fragment replaces usersList and the view model's
        // followers copy. Clearing the search text first fires the watcher, which resets the
        // adapter to usersList before the new contents are copied in and notified.
        feedViewModel.userFollowersList.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty() && strParam == getString(R.string.str_followers)) {
                etSearchList.setText("")
                progressBar.visibility = View.VISIBLE
                followerFollowingRecycler.visibility = View.GONE
                usersList.clear()
                usersList.addAll(it)
                realUsersList.clear()
                realUsersList.addAll(it)
                myFollowerFollowingList.clear()
                myFollowerFollowingList.addAll(feedViewModel.getMyFollowersList())

                followerFollowingRecycler.adapter?.notifyDataSetChanged()

                if (usersList.isEmpty()) {
                    followerFollowingRecycler.visibility = View.GONE
                    noFollowersViewContainer.visibility = View.VISIBLE
                    noFollowingViewContainer.visibility = View.GONE
                    progressBar.visibility = View.GONE
                } else {
                    followerFollowingRecycler.visibility = View.VISIBLE
                    noFollowersViewContainer.visibility = View.GONE
                    noFollowingViewContainer.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }
            } else {
                // A null or empty followers list shows the no-followers view, but only in a
                // followers-type fragment; a following-type fragment ignores this LiveData
                // entirely.
                if (strParam == getString(R.string.str_followers)) {
                    etSearchList.setText("")
                    followerFollowingRecycler.visibility = View.GONE
                    noFollowersViewContainer.visibility = View.VISIBLE
                    noFollowingViewContainer.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }
            }
        }

        // Mirror of the followers observer for following-type fragments, using getMyFollowingList
        // and the no-following view.
        feedViewModel.userFollowingList.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty() && strParam == getString(R.string.str_following)) {
                etSearchList.setText("")
                progressBar.visibility = View.VISIBLE
                followerFollowingRecycler.visibility = View.GONE
                usersList.clear()
                usersList.addAll(it)
                realUsersList.clear()
                realUsersList.addAll(it)
                myFollowerFollowingList.clear()
                myFollowerFollowingList.addAll(feedViewModel.getMyFollowingList())

                followerFollowingRecycler.adapter?.notifyDataSetChanged()

                if (usersList.isEmpty()) {
                    followerFollowingRecycler.visibility = View.GONE
                    noFollowersViewContainer.visibility = View.GONE
                    noFollowingViewContainer.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                } else {
                    followerFollowingRecycler.visibility = View.VISIBLE
                    noFollowersViewContainer.visibility = View.GONE
                    noFollowingViewContainer.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }
            } else {
                if (strParam == getString(R.string.str_following)) {
                    etSearchList.setText("")
                    followerFollowingRecycler.visibility = View.GONE
                    noFollowersViewContainer.visibility = View.GONE
                    noFollowingViewContainer.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            }
        }

        // Acts only when the response map has an entry for this fragment's userId, the owner of
        // the shown list.
        feedViewModel.followUserResponse.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                if (it.containsKey(userId)) {
                    val userIsFollowed = it.get(userId) // contains response if user is followed or not followed
                    if (userIsFollowed == true) {

                    } else {

                    }
                    // Requests fresh profile data with an empty argument whenever such an entry is
                    // present, whatever its value.
                    feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
                }

            }
        }

    }

    private fun addUsers() {
        usersList.clear()
        for (i in 0 until userCount) {
            val userObj = JSONObject()
            userObj.put("name", "$param1$i")
            val jsonObj = Util.convertStringToJson(
                userObj.toString()
            )
            usersList.add(jsonObj)
        }
    }

    /**
     * Builds a new adapter on each call over the given list, which is either usersList or a
     * filtered copy, and hides the progress bar at the end; this is why afterTextChanged shows it
     * first.
     */
    private fun setAdapter(usersList: ArrayList<JsonObject>) {
        followerFollowingRecycler.adapter = FollowerFollowingRecyclerAdapter(
            requireContext(),
            usersList,
            myFollowerFollowingList,
            isListTypeFollower,
            { clickedItem: JsonObject, btnView : View ->
                val btnFollow = btnView as MaterialButton
                // The tapped button's own text decides the action and is stored in btnCaption,
                // which gates the remove and unfollow response observers.
                btnCaption = btnFollow.text.toString()
                if (btnCaption == getString(R.string.str_remove)) {
                    //remove this user from followers list
                    showRemoveUserPopup(clickedItem)

                } else if (btnCaption == getString(R.string.str_follow)) {
                    // This local userId is the tapped row's user and hides the fragment's userId
                    // field inside this branch.
                    val userId = Util.getStringFromJsonObject(clickedItem,"user_id")
                    //send follow request to server
                    feedViewModel.sendFollowUserRequestToServer(userId, clickedItem)
                    // The button switches to the Following style right away, before any server
                    // response.
                    setFollowingButtonView(btnFollow)

                } else {
                    //unfollow
                    showUnfollowUserPopup(clickedItem, btnView)
                }
            },
            { clickedItem: JsonObject, btnView : View ->
                etSearchList.setText("")
                // A row tap clears the search first, which rebuilds the adapter from usersList,
                // and then passes the tapped user's id to the view model, falling back to an empty
                // string.
                val clickedUserId = Util.getStringFromJsData(
                    clickedItem.jsonObject,
                    arrayListOf("user_id"),
                    ""
                )
                // Sets the source flag before the clicked id is set.
                feedViewModel.sendSetSourceFromFollowingsToUserScreen(true)
                feedViewModel.setClickedUserFromFollowingWithUserID(clickedUserId)
            }
        )

        progressBar.visibility = View.GONE
    }

    // showing unfollow user popup
    private fun showUnfollowUserPopup(userJson: JsonObject, btnView: View) {
        // Inflated without a parent because BottomSheetDialog.setContentView attaches it.
        val popupWindow = layoutInflater.inflate(
            R.layout.unfollow_user_popup_layout,
            null
        )

        val bottomSheet = BottomSheetDialog(
            requireContext(), R.style.BottomSheetDialog
        )

        val userName = Util.fromHtml(Util.getStringFromJsonObject(
            userJson,
            "name"
        ))

        val userId = Util.getStringFromJsonObject(userJson, "user_id")

        bottomSheet.setContentView(popupWindow)


        val tvUserName = bottomSheet.findViewById<TextView>(R.id.tvUserName)
        // The name has already gone through Util.fromHtml once, above, and is passed through it
        // again here.
        tvUserName!!.text = Util.fromHtml(userName)

        val tvUserInitials = bottomSheet.findViewById<TextView>(R.id.tvUserInitials)
        tvUserInitials!!.text = Util.getUserShortNameForProfilePicView(userName)

        // Confirming sends the unfollow, shows the progress bar until unfollowUserResponse hides
        // it, and switches the row button to Follow before dismissing.
        popupWindow.findViewById<TextView>(R.id.tvUnfollow).setOnClickListener {
            //Unfollow user api
            feedViewModel.sendUnfollowUserRequestToServer(userId, userJson)
            progressBar.visibility = View.VISIBLE
            setFollowButtonView(btnView as MaterialButton)
            bottomSheet.dismiss()
        }

        popupWindow.findViewById<TextView>(R.id.tvCancelUnfollow).setOnClickListener {
            bottomSheet.dismiss()
        }
        // Not cancelable, so the sheet can be closed only through the Unfollow or Cancel buttons.
        bottomSheet.setCancelable(false)
        bottomSheet.show()
    }

    /**
     * Confirmation sheet for removing a follower, with the user's name added to the confirm
     * message.
     */
    private fun showRemoveUserPopup(userJson: JsonObject) {
        val popupWindow = layoutInflater.inflate(
            R.layout.remove_user_popup_layout,
            null
        )

        val bottomSheet = BottomSheetDialog(
            requireContext(), R.style.BottomSheetDialog
        )

        val userName = Util.fromHtml(Util.getStringFromJsonObject(
            userJson,
            "name"
        ))
        val userId = Util.getStringFromJsonObject(userJson, "user_id")

        bottomSheet.setContentView(popupWindow)

        val tvRemoveMessage = bottomSheet.findViewById<TextView>(R.id.tvConfirmRemoveMessage)
        tvRemoveMessage!!.text = "${getString(R.string.str_confirm_remove)}$userName?"

        popupWindow.findViewById<TextView>(R.id.tvRemove).setOnClickListener {
            //Send request to server to remove user
            feedViewModel.sendRemoveFollowerRequestToServer(userId, userJson)
            // The row is removed from usersList right away instead of waiting for
            // removeFollowerResponse.
            usersList.remove(userJson)
            // Setting the same text fires the TextWatcher so that any active filter is run again
            // without the removed user; setText moves the cursor to the start, so it is put back
            // at the end.
            etSearchList.setText(etSearchList.text.toString())
            etSearchList.setSelection(etSearchList.text.length)
            followerFollowingRecycler.adapter?.notifyDataSetChanged()
            // Shown after the watcher's setAdapter call has hidden it; the removeFollowerResponse
            // observer hides it again.
            progressBar.visibility = View.VISIBLE
            bottomSheet.dismiss()
        }

        popupWindow.findViewById<TextView>(R.id.tvCancelRemove).setOnClickListener {
            bottomSheet.dismiss()
        }
        // Only the Remove and Cancel buttons can close this sheet.
        bottomSheet.setCancelable(false)
        bottomSheet.show()
    }

    /**
     * Follow style: green background with white text; its caption sends a follow request on the
     * next tap.
     */
    private fun setFollowButtonView(btnFollow: MaterialButton) {
        btnFollow.text = getString(R.string.str_follow)
        btnFollow.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.fw_green_color))
        btnFollow.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
    }
    /**
     * Following style: white background with grey text; its caption opens the unfollow sheet on
     * the next tap.
     */
    private fun setFollowingButtonView(btnFollow: MaterialButton) {
        btnFollow.text = getString(R.string.str_following)
        btnFollow.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.white))
        btnFollow.setTextColor(ContextCompat.getColor(requireContext(), R.color.farwideTextColorGrey))
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FollowerFollowingListFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FollowerFollowingListFragment().apply {
                // Fragment arguments are kept when the fragment is recreated, so onCreate can read
                // both values again.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
