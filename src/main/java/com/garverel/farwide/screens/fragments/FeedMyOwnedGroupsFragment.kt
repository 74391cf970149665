/*
 * Shows the groups the current user owns as a vertical list inside a bottom sheet, fed by a
 * FeedViewModel shared at activity scope. Each time the view model's userGroupsInfoReceivedFlag
 * emits true, the list is cleared and refilled from userOwnedGroupInfoList behind a loading
 * overlay, which is hidden after a 500 ms delay. Tapping a row reads the group's "_id", sends
 * group info, user-group mapping and timeline requests through the view model, sets several init
 * flags and expands the group detail bottom sheet. The back arrow and system back both close the
 * screen by hiding the owned-groups bottom sheet.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.MyGroupsOwnedGroupsAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import kotlinx.serialization.json.JsonObject

class FeedMyOwnedGroupsFragment : Fragment() {

    private lateinit var myGroupsRecycler: RecyclerView
    private lateinit var ownedGroupsRecyclerLayoutManager: LinearLayoutManager
    val adapter = GroupAdapter<GroupieViewHolder>()
    private lateinit var feedViewModel : FeedViewModel
    /**
     * This list is passed to the adapter when the adapter is built, and after that it is only
     * changed in place with clear and addAll, each followed by notifyDataSetChanged.
     */
    private val userOwnedMyGroupList : ArrayList<JsonObject> = arrayListOf()
    private lateinit var myGroupsOwnedGroupsAdapter : MyGroupsOwnedGroupsAdapter
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    lateinit var overlayViewMyGrp : View
    lateinit var tvNoResultOwned : TextView
    lateinit var progressBarMyGrp : FrameLayout
    lateinit var ivLoader : ImageView
    /**
     * This is assigned only in handleBackPressed, so it stays uninitialized until initMyGroupsView
     * emits true.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feed_my_owned_groups, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        myGroupsRecycler = view.findViewById(R.id.myGroupsRecyclerOwned)
        overlayViewMyGrp = view.findViewById(R.id.overlayViewMyGrp)
        tvNoResultOwned = view.findViewById(R.id.tvNoResultOwned)
        progressBarMyGrp = view.findViewById(R.id.progressBarMyGrp)
        ivLoader = view.findViewById(R.id.ivLoader)
        // Scoping the view model to the activity lets flags set here be seen by other screens of
        // the same activity, such as the group detail sheet.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]

        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)

        // The callback is registered only on a true emission, so system back is not taken over
        // until this screen is initialised. Its registration is tied to viewLifecycleOwner.
        feedViewModel.initMyGroupsView.observe(viewLifecycleOwner, Observer {
            if (it)
            {
                handleBackPressed()
            }
        })
        // A false value does nothing here; only a true value hides the overlay early.
        feedViewModel.hideOverlayFlag.observe(viewLifecycleOwner, Observer {
            if (it) {
                overlayViewMyGrp.visibility = View.GONE
            }
        })
        this.view!!.findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            closeCurrentScreen()
        }
        // This must run before getUserGroupInfo, because that observer calls notifyDataSetChanged
        // on the lateinit adapter created here.
        configureAndAttachRecyclerView()
        getUserGroupInfo()
    }

    private fun openCreateGroupScreen() {
        val bottomSheetView = Util.getVal(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
        // When no view is registered under this name, nothing changes, not even the view model
        // flags.
        if (bottomSheetView != null) {
            feedViewModel.setInitMyGroupSource(true)
            feedViewModel.setInitCreateGroup(true)
            val sheet = bottomSheetView as CustomBottomSheet
            sheet.setSwipeEnabled(false)
            sheet.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
        }
    }

    private fun handleBackPressed() {
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    private fun configureAndAttachRecyclerView() {

        myGroupsRecycler.isNestedScrollingEnabled=false
        ownedGroupsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        ownedGroupsRecyclerLayoutManager.orientation = RecyclerView.VERTICAL
        myGroupsRecycler.layoutManager = ownedGroupsRecyclerLayoutManager

        // The click lambda receives the tapped row's JsonObject. When "_id" is missing, groupID is
        // "" and the requests below still go out with it.
        myGroupsOwnedGroupsAdapter = MyGroupsOwnedGroupsAdapter(requireContext(),userOwnedMyGroupList){
                membersData->

            val groupID = Util.getStringFromJsData(membersData, arrayListOf("_id"),"")

            feedViewModel.sendGetGroupInfoRequestToServer(groupID)
            feedViewModel.sendGetUserGroupMappingRequestToServer()
            feedViewModel.setInitUserGroupMapping(true)
            feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupID)
            // The requests are fired before the detail sheet opens, so the sheet can show while
            // the data is still loading.
            openGroupDetailScreen()
        }
        myGroupsRecycler.adapter = myGroupsOwnedGroupsAdapter
    }

    private fun getUserGroupInfo() {
        // Each true emission reloads the list. False emissions leave the list and overlay as they
        // are.
        feedViewModel.userGroupsInfoReceivedFlag.observe(viewLifecycleOwner, Observer{
            if (it)
            {
                overlayViewMyGrp.visibility = View.VISIBLE
                progressBarMyGrp.visibility = View.VISIBLE
                // The list is emptied before the view model data is read, so if reading throws,
                // the screen is left with an empty list.
                userOwnedMyGroupList.clear()
                myGroupsOwnedGroupsAdapter.notifyDataSetChanged()
                myGroupsRecycler.removeAllViews()
                myGroupsRecycler.removeAllViewsInLayout()

                try {
                    val data = feedViewModel.userOwnedGroupInfoList

                    // For example, a list of three groups hides the no-result text and shows three
                    // rows. An empty list shows the text and no rows.
                    if (data.isNotEmpty()) {
                        tvNoResultOwned.visibility = View.GONE
                        myGroupsRecycler.removeAllViews()
                        myGroupsRecycler.removeAllViewsInLayout()
                        userOwnedMyGroupList.clear()

                        userOwnedMyGroupList.addAll(data)
                        myGroupsOwnedGroupsAdapter.notifyDataSetChanged()
                    }
                    else
                    {
                        tvNoResultOwned.visibility = View.VISIBLE
                    }

                    // The adapter is refreshed again after 500 ms, and the overlay and loader stay
                    // up until then. An empty result still reaches this point, so the cleared list
                    // is rendered next to the no-result text.
                    Handler().postDelayed({
                        myGroupsOwnedGroupsAdapter.notifyDataSetChanged()
                        overlayViewMyGrp.visibility = View.GONE
                        progressBarMyGrp.visibility = View.GONE
                    },500)

                }
                catch (e : Exception)
                {
                    // On failure the overlay and loader are hidden at once, with no delay, and the
                    // no-result text is left as it was.
                    progressBarMyGrp.visibility = View.GONE
                    overlayViewMyGrp.visibility = View.GONE
                }
            }

        })
    }

    private fun closeCurrentScreen() {
        // remove() is attempted in a try because an uninitialized backPressedCallback throws when
        // read. The empty catch lets closing continue in that case.
        try {
            backPressedCallback.remove()
        }
        catch (ex : Exception)
        {

        }
        // The screen is closed by hiding its bottom sheet, not by popping the fragment.
        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_MY_OWNED_GROUPS_BOTTOMSHEET.sheetName)
    }

    private fun openGroupDetailScreen() {
        // Unlike openCreateGroupScreen, these flags are set even when the detail sheet is not
        // found.
        feedViewModel.setInitSelectedGroupFeed(true)
        feedViewModel.setInitGroupsInfo(true)
        feedViewModel.setInitInvitationGroupClick(false)
        feedViewModel.setInitInvitationDetailsClick("")
        // The nullable cast keeps a missing view as null. A view of another type would still throw
        // ClassCastException.
        val bottomSheetView = Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName) as CustomBottomSheet?
        if (bottomSheetView != null) {
            bottomSheetView.setSwipeEnabled(false)
            bottomSheetView.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        }
    }

}
