package com.garverel.farwide.screens.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.EventsDetailsContentAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenProfilesAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import java.util.ArrayList
import kotlinx.serialization.json.JsonObject

class EventsNewDetail : Fragment(), PhotoSliderDialog.AreaCardDialogListener,
    OnMapReadyCallback, PermissionsListener {

    lateinit var btnGoingPopup: MaterialButton
    lateinit var btnInterestedPopup: MaterialButton
    lateinit var btnViewMembers: MaterialButton
    lateinit var btnViewMembersAll: MaterialButton
    lateinit var contentAdapter: EventsDetailsContentAdapter
    lateinit var eventContentNestedView: NestedScrollView
    lateinit var hostActionContainer: ConstraintLayout
    lateinit var ivCloseBtn: ImageView
    lateinit var llAccessPoint: LinearLayout
    lateinit var llMaps: LinearLayout
    lateinit var profilesAdapter: EventsDetailsScreenProfilesAdapter
    lateinit var progressBar: FrameLayout
    lateinit var tvAddress: TextView
    lateinit var tvDate: TextView
    lateinit var tvGoingCount: TextView
    lateinit var tvInterestedCount: TextView

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    private var loggedInUserId = ""
    private var loadPreviousScreenData = false

    private var customPinJsonArray = ArrayList<JsonObject>()
    private var selectFromMapHuntingPL = ArrayList<String>()
    private var selectFromMapPublicLandPG = ArrayList<String>()
    private var selectFromMapParkingPLCP = ArrayList<String>()
    private var accessPointsArray = ArrayList<JsonObject>()
    private var customPinJsonEventArray = ArrayList<JsonObject>()
    private var pointBitmapFileEventArray = ArrayList<Bitmap>()
    private var allEventlayerIDs = ArrayList<String>()

    private var profilesURLS = ArrayList<JsonObject>()
    private var hostsData = ArrayList<JsonObject>()
    private var contentData = ArrayList<JsonObject>()

    private val typeList = ArrayList<groupFeedItemType>()

    private var eventId = ""
    private var eventIdFromEventComingFromMap = ""

    /**
     * A single instance per fragment, so the callback registered in showFBShareDialog and the one
     * fed by onActivityResult are the same manager.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    private var callBackType = ""

    var eventName = ""
    private var goingInterestedCount = ""

    private fun showSharePostPopup() {
        var newEventIdTOShare = eventId
        // An event opened from the map keeps its id in eventIdFromEventComingFromMap, so that id
        // is shared instead of eventId.
        if (callBackType == "event_map_id"){
            newEventIdTOShare = eventIdFromEventComingFromMap
        }

        val layout = layoutInflater.inflate(R.layout.share_event_popup_layout, null)
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        bottomSheetDialog.setContentView(layout)

        val tvEName = layout.findViewById<TextView>(R.id.tvEName)
        tvEName.text = eventName

        val btnSharePost = layout.findViewById<MaterialButton>(R.id.btnSharePost)
        val btnShareOnFb = layout.findViewById<MaterialButton>(R.id.btnShareOnFb)
        val btnShareWithFriends = layout.findViewById<MaterialButton>(R.id.btnShareWithFriends)
        val ivCloseBtn = layout.findViewById<ImageView>(R.id.ivCloseBtn)

        btnSharePost.setOnClickListener {
            feedViewModel.sendShareEventAsFeedRequestToServer(newEventIdTOShare)
            bottomSheetDialog.dismiss()
            // The progress bar stays visible after the share request is sent, and this method
            // never hides it.
            progressBar.visibility = View.VISIBLE
        }

        btnShareOnFb.setOnClickListener {
            bottomSheetDialog.dismiss()
            showShareFBConfirmPopup(newEventIdTOShare, "FB")
        }

        btnShareWithFriends.setOnClickListener {
            bottomSheetDialog.dismiss()
            showShareFBConfirmPopup(newEventIdTOShare, "FRIENDS")
        }

        ivCloseBtn.setOnClickListener { bottomSheetDialog.dismiss() }
        // Not cancelable, so the sheet closes only through the close icon or one of the action
        // buttons.
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()
    }

    private fun showShareFBConfirmPopup(eventIdTOShare : String, mode: String) {
        // Only spaces in the name are encoded. For example, id "42" and name "Duck Hunt" give
        // ".../event/42/Duck%20Hunt".
        val url = "https://search.outdoorapp.example/event/${eventIdTOShare}/${eventName.replace(" ", "%20").trim()}"
        val msgTOShare =
            "Hi,\nI am going to this event and thought it would be fun for us to go together.\n\n" +
                    "Event Name - $eventName\n" +
                    "Time - ${tvDate.text.toString()}"

        val layout = layoutInflater.inflate(R.layout.share_fb_confirm_popup_layout, null)
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        bottomSheetDialog.setContentView(layout)

        // Any mode other than "FB" swaps the icon, and the layout's own image stays for FB.
        if(mode != "FB") {
            val ivFB = layout.findViewById<ImageView>(R.id.ivFB)
            ivFB.setImageDrawable(resources.getDrawable(R.drawable.share_with_friends))
        }

        // An editable field, so the user can change the prefilled text before sharing.
        val tvMsg = layout.findViewById<EditText>(R.id.tvMsg)
        tvMsg.setText(msgTOShare)

        val tvEName = layout.findViewById<TextView>(R.id.tvEName)
        tvEName.text = eventName

        val btnShare = layout.findViewById<MaterialButton>(R.id.btnShare)
        val ivCloseBtn = layout.findViewById<ImageView>(R.id.ivCloseBtn)

        btnShare.setOnClickListener {
            bottomSheetDialog.dismiss()
            if (mode == "FB") {
                // The message is read again from the EditText at click time, so the user's edits
                // are shared rather than msgTOShare. The URL is appended to the quote only in FB
                // mode.
                showFBShareDialog(eventIdTOShare, layout.findViewById<EditText>(R.id.tvMsg).text.toString() + "\n" + url, url)
            } else {
                shareEventUrl(eventIdTOShare, eventName, layout.findViewById<EditText>(R.id.tvMsg).text.toString())
            }
        }

        ivCloseBtn.setOnClickListener { bottomSheetDialog.dismiss() }
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()
    }

    private fun showFBShareDialog(eventIdTOShare : String, shareMessage: String, url: String) {
        // When the share dialog cannot show link content, nothing happens and no message is given.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val shareDialog = ShareDialog(this)
            val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url)).setQuote(shareMessage).setShareHashtag(
                    ShareHashtag.Builder().setHashtag("#exampleoutdoors").build()
                ).build()

            shareDialog.show(content)
            shareDialog.registerCallback(
                callbackManager,
                object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result?) {
                        Toast.makeText(
                            requireContext(),
                            "Shared on Facebook successfully!!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException) {
                        Toast.makeText(requireContext(), "Error", Toast.LENGTH_SHORT).show()
                    }
                })
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Facebook share dialog reports its result through onActivityResult. Forwarding it to
        // callbackManager is what fires the onSuccess and onError callbacks registered in
        // showFBShareDialog; without this line no share toast would appear.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun callViewAllMembers() {
        // Same id choice as in showSharePostPopup: callBackType "event_map_id" selects the id from
        // the map.
        val newEventIdTOShare =
            if (callBackType == "event_map_id") eventIdFromEventComingFromMap else eventId

        // Both member buttons are disabled before the request, so repeated taps cannot queue
        // another members request. This method never re-enables them.
        btnViewMembers.isEnabled = false
        btnViewMembersAll.isEnabled = false

        searchResultViewModel.setInitFromEventsDetailsID(newEventIdTOShare)
        // The counts are joined as "going,interested". For example, counts 12 and 5 give "12,5".
        goingInterestedCount = "${tvGoingCount.text},${tvInterestedCount.text}"
        feedViewModel.setAttachEventMemAdapter(true)
        feedViewModel.setResetEventMemData(true)
        feedViewModel.setEventGoingInterestedCounts(goingInterestedCount)
        feedViewModel.sendGetEventMembersRequestToServer(newEventIdTOShare)

        navigateToEventMembers()
    }

    /**
     * Resets the screen for a newly loaded event. It hides host and popup controls, empties every
     * list, and scrolls back to the top. The passed key becomes callBackType, which later decides
     * which event id is shared or queried.
     */
    private fun setCommonData(jsonKeyEventId: String) {
        allEventlayerIDs.add("Fishing Area PL")
        allEventlayerIDs.add("Fishing Area PG")
        allEventlayerIDs.add("Hunting Areas PL")
        allEventlayerIDs.add("Public Land PG")
        allEventlayerIDs.add("Hunting Areas")
        allEventlayerIDs.add("Public Hunting Sites PGCP")

        loggedInUserId = feedViewModel.getUserId()
        loadPreviousScreenData = false
        callBackType = jsonKeyEventId

        hostActionContainer.visibility = View.GONE
        btnGoingPopup.visibility = View.GONE
        btnInterestedPopup.visibility = View.GONE
        llAccessPoint.visibility = View.GONE
        tvAddress.text = ""
        btnViewMembersAll.visibility = View.VISIBLE

        llMaps.visibility = View.GONE

        progressBar.visibility = View.VISIBLE
        btnGoingPopup.visibility = View.GONE
        btnInterestedPopup.visibility = View.GONE

        contentData.clear()
        accessPointsArray.clear()
        profilesURLS.clear()
        hostsData.clear()
        typeList.clear()

        customPinJsonArray.clear()
        selectFromMapHuntingPL.clear()
        selectFromMapPublicLandPG.clear()
        selectFromMapParkingPLCP.clear()

        pointBitmapFileEventArray.clear()
        customPinJsonEventArray.clear()

        // The adapters are notified after the lists are cleared, so they do not keep drawing rows
        // from the previous event.
        contentAdapter.notifyDataSetChanged()
        profilesAdapter.notifyDataSetChanged()
        eventContentNestedView.scrollTo(0, 0)
    }

    private fun navigateToEventMembers() {
        // If no sheet is registered under this name, nothing is shown, even though the members
        // request was already sent.
        val swipeUp = Util.getVal(Util.FarwideBottomSheets.EVENT_MEMBERS_BOTTOMSHEET.sheetName)
        if (swipeUp != null) {
            val bottomSheet = (swipeUp as CustomBottomSheet)
            bottomSheet.setSwipeEnabled(false)
            bottomSheet.setState(3)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.EVENT_MEMBERS_BOTTOMSHEET.sheetName)
        }
    }
}
