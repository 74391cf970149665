/*
 * Shows the user's owned and joined groups inside a bottom sheet and passes the picked group to
 * the add-new-post bottom sheet. onCreateView binds the views and gets activity-scoped view
 * models, so their state is shared with other screens, then observes two FeedViewModel flags. A
 * true initUserGroupInfo sends the group request for the last map center and registers the sheet
 * and back-press callbacks. A true userGroupsInfoReceivedFlag refills groupsList for the adapter.
 * The close icon, back press and hiding the sheet all end in closeCurrentScreen, which hides this
 * sheet, shows the feeds nav sheet and unregisters both callbacks.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.ChooseAGroupFragAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject

class ChooseAGroupFragment : Fragment() {
    lateinit var ivClose: ImageView
    lateinit var progressBar: FrameLayout
    lateinit var rvMyGroups: RecyclerView
    lateinit var ivLoader: ImageView

    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged rather than being reassigned.
     */
    private val groupsList: ArrayList<JsonObject?> = arrayListOf()
    private lateinit var chooseAGroupFragAdapter: ChooseAGroupFragAdapter
    private lateinit var groupsRecyclerLayoutManager: LinearLayoutManager
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var backPressedCallback: OnBackPressedCallback
    private lateinit var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_choose_a_group, container, false)
        ivClose = view.findViewById(R.id.ivClose)
        progressBar = view.findViewById(R.id.progressBar)
        rvMyGroups = view.findViewById(R.id.rvMyGroups)
        ivLoader= view.findViewById(R.id.ivLoader)
        searchResultViewModel = ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        // Read once when the view is created, so every later request from the observer below uses
        // this location, not one read at request time.
        val locInfo = searchResultViewModel.getLastLocationValues()
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)


        // A false value is ignored, so only a true value clears the list view, shows the loader
        // and starts a new request.
        feedViewModel.initUserGroupInfo.observe(viewLifecycleOwner) {
            if (!it)
                return@observe
            rvMyGroups.removeAllViewsInLayout()
            rvMyGroups.removeAllViews()
            progressBar.visibility = View.VISIBLE
            feedViewModel.sendGetUserGroupsInfoRequestToServer(
                locInfo.curCenter.latitude.toFloat(),
                locInfo.curCenter.longitude.toFloat()
            )

            // Callbacks are registered here rather than at creation, so they exist only after the
            // flag has opened this screen.
            val cBottomSheet = Util.getVal(Util.FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET.sheetName)
            //register bottomSheetCallback
            if (cBottomSheet != null) {
                val bs = cBottomSheet as CustomBottomSheet
                bs.addBottomSheetCallback(bottomSheetCallback)
            }
            //if back press intercept this event, and take this event to close current bottomSheet and open previous bottomSheet
            handleBackPressed()
        }

        ivClose.setOnClickListener{
            closeCurrentScreen()
        }

        // The observer above uses this lateinit field, but LiveData delivers values only once
        // viewLifecycleOwner is started, after onCreateView returns, so it is always set by then.
        bottomSheetCallback =object  : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    closeCurrentScreen()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        }
        attachRecyclerView()
        getAllData()
        return view
    }

    private fun attachRecyclerView() {
        groupsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        groupsRecyclerLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rvMyGroups.layoutManager = groupsRecyclerLayoutManager // set the layoutManager to our recyclerview
        chooseAGroupFragAdapter = ChooseAGroupFragAdapter(requireContext(), groupsList,::onItemClick) // create an instance of the adapter class
        rvMyGroups.adapter = chooseAGroupFragAdapter
    }

    private fun handleBackPressed() {
        // Created enabled and tied to viewLifecycleOwner, so the dispatcher drops it when the view
        // is destroyed, even if remove is never called.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    private fun closeCurrentScreen(){
        // If the screen closes before initUserGroupInfo was ever true, backPressedCallback is
        // still uninitialized and remove throws. The catch then runs the hide and nav steps a
        // second time, so the sheet still closes.
        try {
            Util.hideBottomSheet(Util.FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET.sheetName)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
            val cBottomSheet = Util.getVal(Util.FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET.sheetName)
            if (cBottomSheet!=null) {
                val bs = cBottomSheet as CustomBottomSheet
                bs.removeBottomSheetCallback(bottomSheetCallback)
            }
            backPressedCallback.remove()
        }catch (ex:Exception){
            Util.hideBottomSheet(Util.FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET.sheetName)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
        }
    }

    private fun getAllData() {
        // Each true value replaces the whole list. Any exception while reading the view model
        // lists is swallowed, which leaves the list empty and the loader visible.
        feedViewModel.userGroupsInfoReceivedFlag.observe(viewLifecycleOwner, Observer {
            if (!it)
                return@Observer
            rvMyGroups.removeAllViewsInLayout()
            rvMyGroups.removeAllViews()
            groupsList.clear()
            try {
                val userJoinedGroupInfoList: ArrayList<JsonObject> = feedViewModel.userJoinedGroupInfoList
                val userOwnedGroupInfoList: ArrayList<JsonObject> = feedViewModel.userOwnedGroupInfoList

                // When both lists are empty groupsList is already cleared, so the adapter is
                // told of the change and the loader hidden.
                if (userJoinedGroupInfoList.isEmpty() && userOwnedGroupInfoList.isEmpty()){
                    chooseAGroupFragAdapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                }else{
                    // Owned groups come before joined ones. With 2 owned and 3 joined, positions 0
                    // to 1 are owned and 2 to 4 are joined.
                    groupsList.addAll(userOwnedGroupInfoList)
                    groupsList.addAll(userJoinedGroupInfoList)
                    chooseAGroupFragAdapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                }
            } catch (_: Exception) {
            }
        })
    }

    fun onItemClick(groupData: JsonObject) {
        // The group is stored as its JSON string even when the add-post sheet is missing and the
        // method returns on the next lines.
        feedViewModel.setAddPostForGroup(groupData.toString())
        var cBS = Util.getVal(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName)
        if (cBS==null){
            return
        }
        feedViewModel.setInitAddNewPostFlag(true)
        feedViewModel.setInitGroupsInfo(false)
        feedViewModel.setInitHideBottomNav(true)
        feedViewModel.setInitSelectedGroupFeed(false)
        // closeCurrentScreen shows the feeds nav, so the add-post nav visibility is set
        // afterwards, at the end, and wins.
        closeCurrentScreen()
        cBS =  cBS as CustomBottomSheet
        // Swiping is turned off, so the user leaves the expanded add-post sheet only by the
        // sheet's own controls.
        cBS.setSwipeEnabled(false)
        cBS.setState(BottomSheetBehavior.STATE_EXPANDED)
        Util.setBottomNavVisibility(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName)
    }
}
