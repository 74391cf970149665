package com.garverel.farwide.screens.fragments

import android.app.AlertDialog
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog

class EventsNewDetail : Fragment(), PhotoSliderDialog.AreaCardDialogListener,OnMapReadyCallback,
    PermissionsListener {
    lateinit var progressBar : FrameLayout
    private var callBackType = ""
    private val apiController = BackendAPIController(service as BackendServiceInterface)
    private var eventId = ""
    private var eventName = ""
    private  var eventIdFromEventComingFromMap = ""
    lateinit var overlayViewEvent : View

    private fun showEditEventPopupSheet(){
        val view = layoutInflater.inflate(R.layout.custom_add_event_popup, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        val tvText = view.findViewById<TextView>(R.id.tvText)
        tvText.text = resources.getString(R.string.str_edit_event_text)

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = resources.getString(R.string.str_edit_event)

        dialog.setContentView(view)
        val cancel = view.findViewById<TextView>(R.id.tvCancel)
        cancel.setOnClickListener { dialog.dismiss() }
        // Back press and outside taps do nothing. Only tvCancel closes this sheet.
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun showSharePopupSheet(){
        val view = layoutInflater.inflate(R.layout.custom_share_event_popup, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)
        val shareEvent = view.findViewById<TextView>(R.id.tvShareEvent)
        // The share post popup is opened before this sheet is dismissed.
        shareEvent.setOnClickListener {
            showSharePostPopup()
            dialog.dismiss()
        }
        val cancel = view.findViewById<TextView>(R.id.tvCancelEvent)
        cancel.setOnClickListener { dialog.dismiss() }
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun shareEvent(){
        if(callBackType == "event_map_id") {
            if(eventIdFromEventComingFromMap.isNotEmpty()){
                eventName.length
            }
        }else{
            if(eventId.isNotEmpty()){
                eventName.length
            }
        }
    }

    private fun showEditNotePopupSheet(){
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.str_save_event_popup))
        // Only the OK button closes this dialog.
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialogInterface, _ -> dialogInterface.dismiss() }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun showSaveEventPopupSheet(){
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.str_save_event_popup))
        // Only the OK button closes this dialog.
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialogInterface, _ -> dialogInterface.dismiss() }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun callGoingAPI(popup: String) {

        // The overlay and spinner stay up on success until the follow-up getEventInfo call hides
        // them. Only the failure and exception branches hide them here.
        overlayViewEvent.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        var id = eventId

        // A non-empty map event ID always overrides eventId, whatever callBackType holds, so this
        // call acts on the event opened from the map.
        if (eventIdFromEventComingFromMap.isNotEmpty())
            id = eventIdFromEventComingFromMap

        val param = mutableMapOf<String, Any>(
            "cmd" to "goingToEvent",
            "event_id" to id
        )
        apiController.post("event", param,"goingToEvent"){
            val jsonObject = Util.convertStringToJson(it)
            try {
                // A missing errorCode reads as -1, so it takes the failure branch.
                val errorCode = Util.getIntFromJsData(jsonObject, "errorCode",-1)
                if (errorCode == 0)
                {
                    // On success only the Going button stays visible. The Interested button and
                    // the request actions are hidden.
                    getBtnGoingPopup().visibility = View.VISIBLE
                    getBtnInterestedPopup().visibility = View.GONE

                    val requestLayout =
                        requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer)
                    requestLayout.visibility = View.GONE

                    feedViewModel.sendGetUserAllEventActivities()
                    // Re-fetches the same ID that was posted, so the counts reflect this event's
                    // new state.
                    sendGetEventInfoRequestToServerAfterGoing(id)
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                    // The share sheet opens at once, while the getEventInfo request is still in
                    // flight.
                    showSharePopupSheet()
                }else{
                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                }
            }catch (e:Exception){
                progressBar.visibility = View.GONE
                overlayViewEvent.visibility = View.GONE
            }
        }
    }

    private fun sendGetEventInfoRequestToServerAfterGoing(goingEventId:String) {
        val params = mutableMapOf<String, Any>(
            "cmd" to "getEventInfo",
            "event_id" to goingEventId,
        )
        apiController.post("event", params, "getEventInfo"){
            val jsonObj = Util.convertStringToJson(it)
            try {
                val errorCode = Util.getIntFromJsData(jsonObj, "errorCode", -1)

                if (errorCode == 0) {
                    val dataObject = Util.getJsonObjectFromJsData(jsonObj, "data")
                    setEventDataFromList(dataObject)
                    val eventActivity =
                        Util.getJsonArrayFromJsData(dataObject, "event_activity")

                    // An absent count comes back as "". toInt() then throws, and the catch below
                    // only hides the spinner and overlay, leaving the counts unchanged.
                    var totalGoing = Util.getStringFromJsData(dataObject,
                        arrayListOf("total_going"),"").toInt()
                    var totalInterested = Util.getStringFromJsData(dataObject,
                        arrayListOf("total_interest"),"").toInt()
                    var gCount = ""
                    var inCount = ""

                    // Negative counts are shown as zero, e.g. "-1" going becomes "0".
                    if(totalGoing < 0)totalGoing = 0
                    if(totalInterested < 0)totalInterested = 0

                    gCount = totalGoing.toString()
                    inCount = totalInterested.toString()

                    getTvGoingCount().text = totalGoing.toString()
                    getTvInterestedCount().text = totalInterested.toString()
                    // Passed as "going,interested", e.g. 3 going and 0 interested gives "3,0".
                    setGoingInterestedCount("$gCount,$inCount")

                    // Runs only after both counts parse. A parse failure skips the profile refresh
                    // as well.
                    notifyProfiles(eventActivity)

                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                } else {
                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                overlayViewEvent.visibility = View.GONE
            }
        }
    }

    private fun callInterestedAPI(popup: String) {

        overlayViewEvent.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        var id = eventId

        // Same rule as in callGoingAPI: a non-empty map event ID always wins over eventId.
        if (eventIdFromEventComingFromMap.isNotEmpty())
            id = eventIdFromEventComingFromMap

        val param = mutableMapOf<String, Any>(
            "cmd" to "interestedInEvent",
            "event_id" to id
        )
        apiController.post("event", param,"interestedInEvent"){
            val jsonObject = Util.convertStringToJson(it)

            try {
                val errorCode = Util.getIntFromJsData(jsonObject, "errorCode",-1)

                if (errorCode == 0){
                    // On success only the Interested button stays visible. The Going button and
                    // the request actions are hidden.
                    getBtnInterestedPopup().visibility = View.VISIBLE
                    getBtnGoingPopup().visibility = View.GONE

                    val requestLayout =
                        requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer)
                    requestLayout.visibility = View.GONE

                    feedViewModel.sendGetUserAllEventActivities()

                    sendGetEventInfoRequestToServerAfterGoing(id)
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                    showSharePopupSheet()

                }else{
                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                }
            }catch (e:Exception){
                progressBar.visibility = View.GONE
                overlayViewEvent.visibility = View.GONE
            }
        }
    }

    private fun showGroupMemberClickPopup(status:String) {
        val popupView = layoutInflater.inflate(R.layout.events_details_going_popup, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)

        dialog.setContentView(popupView)

        // Status "GO" means the user is already going. The first option then cancels it. For any
        // other status the first option marks the user as going.
        if (status == "GO"){
            val tvNotGoing = popupView.findViewById<TextView>(R.id.tvNotGoing)
            tvNotGoing.text = resources.getString(R.string.not_going)

            val tvInterested = popupView.findViewById<TextView>(R.id.tvInterested)
            tvInterested.text = resources.getString(R.string.interested)
        }else{
            val tvNotGoing = popupView.findViewById<TextView>(R.id.tvNotGoing)
            tvNotGoing.text = resources.getString(R.string.str_going)

            val tvInterested = popupView.findViewById<TextView>(R.id.tvInterested)
            tvInterested.text = resources.getString(R.string.not_interested)
        }

        // Re-looked up after the branch above because the branch's vals are scoped to it. This
        // always finds the same view.
        val tvNotGoing = popupView.findViewById<TextView>(R.id.tvNotGoing)
        tvNotGoing.setOnClickListener {
            // Every way out of this sheet re-enables both buttons, since the sheet is not
            // cancelable and these handlers are the only exits.
            getBtnGoingPopup().isEnabled = true
            getBtnInterestedPopup().isEnabled = true
            if (status == "GO")
                callCancelEventAPI("GO")
            else
                callGoingAPI(popupView.findViewById<TextView>(R.id.tvNotGoing).text.toString())
            dialog.dismiss()
        }

        val tvInterested = popupView.findViewById<TextView>(R.id.tvInterested)
        tvInterested.setOnClickListener {
            getBtnGoingPopup().isEnabled = true
            getBtnInterestedPopup().isEnabled = true
            // Only status "IT" cancels interest here. Every other status, "GO" included, sends
            // interestedInEvent.
            if (status == "IT")
                callCancelEventAPI("IT")
            else
                callInterestedAPI(popupView.findViewById<TextView>(R.id.tvInterested).text.toString())
            dialog.dismiss()
        }

        val cancel = popupView.findViewById<TextView>(R.id.tvCancel)
        cancel.setOnClickListener {
            getBtnGoingPopup().isEnabled = true
            getBtnInterestedPopup().isEnabled = true
            dialog.dismiss()
        }

        dialog.setCancelable(false)
        dialog.show()
    }
}
