/*
 * Shows a swipeable photo viewer as a dialog fragment, lets the user delete photos through a
 * backend call, and reports the deleted photos back to its target fragment when it closes. The
 * "type" argument picks one of four modes: "album" works on a list of JSON strings, while
 * "wayPoint", "customArea" and "areaCard" work on parcelable thumbnails. Each mode has its own
 * adapter wiring, delete request and listener interface. Arguments are read in onCreateDialog,
 * which the fragment lifecycle runs before onViewCreated builds the adapter, so the mode and lists
 * are ready by then. A delete tap opens a confirmation alert whose positive button calls the
 * mode's delete method. On a success reply the photo moves from the shown list to a deleted set,
 * and once the list is empty the set goes to the listener and the dialog dismisses itself.
 */
package com.garverel.farwide.customviews

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.screens.adapters.AreaCardPhotosViewPagerSliderAdapter
import com.garverel.farwide.screens.adapters.UserPhotosViewPagerSliderAdapter
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail

import org.json.JSONObject

import timber.log.Timber

@Suppress("DEPRECATION")
class PhotoSliderDialog : DialogFragment() {
    /**
     * Assigned only in onViewCreated when a mode is given; the delete methods use it after a
     * removal to move to the new page, so they rely on onViewCreated having run.
     */
    lateinit var viewpager : ViewPager
    /**
     * Built only in album mode; deletePhoto calls notifyDataSetChanged on it after removing an
     * entry.
     */
    private lateinit var userPhotosViewPagerSliderAdapter: UserPhotosViewPagerSliderAdapter
    /**
     * Album mode data: each entry is a JSON object string that must carry a "media_seq" field,
     * which deletePhoto sends to the server. Entries are removed in place, so the adapter sees the
     * same list shrink.
     */
    private var photosJsonList : ArrayList<String> = ArrayList()
    /**
     * Shared by the three thumbnail modes; only the adapter for the current mode is assigned.
     */
    private lateinit var areaCardPhotosViewPagerSliderAdapter : AreaCardPhotosViewPagerSliderAdapter
    /**
     * Thumbnail list for the non-album modes, handed to the adapter as this same instance, so
     * removeAt in a delete method changes what the pager shows once the adapter is notified.
     */
    private var areaCardPhotosList : ArrayList<PhotoVideoThumbNail> = ArrayList()
    /**
     * Album entries confirmed deleted by the server; cleared in onViewCreated and passed to
     * DialogListener when the dialog closes.
     */
    private var deletedPhotosJsonSet: MutableSet<String> = mutableSetOf()
    /**
     * Thumbnails confirmed deleted in the other modes; cleared in onViewCreated and handed to
     * whichever listener matches the mode.
     */
    private var deletedPhotosSet: MutableSet<PhotoVideoThumbNail> = mutableSetOf()
    /**
     * Page to show: first the "selectedPos" argument, later the index chosen after a deletion.
     */
    private var selectedPos = 0
    /**
     * Mode key from the "type" argument. When it is empty onViewCreated wires nothing; it also
     * routes the positive button of the confirmation alert.
     */
    private var photoParentType = ""
    /**
     * Sent under the "uid" key of the waypoint delete request.
     */
    private var pinSeq = ""
    /**
     * Sent as "custom_seq" in the custom area delete request.
     */
    private var customMarkerSeq = ""
    /**
     * Sent as "uid" in the area card delete request.
     */
    private var uid = ""

    /**
     * The target fragment implements the interface for the mode it opens; each close path casts
     * targetFragment with as, which throws ClassCastException if the target does not implement it.
     * Album mode receives the raw JSON strings of deleted entries.
     */
    interface DialogListener {
        fun onFinishEditDialog(deletePhotosPosSet: Set<String>)
    }

    /**
     * Receives deleted thumbnails in areaCard mode, both from the adapter's close callback and
     * after the last photo is deleted.
     */
    interface AreaCardDialogListener {
        fun onFinishDialog(deletedPhotosSet: MutableSet<PhotoVideoThumbNail>)
    }

    /**
     * Waypoint mode counterpart, called from the close callback and from deleteWaypointPhoto when
     * the list runs empty.
     */
    interface WaypointDialogListener {
        fun onCloseDialog(deletedPhotosSet: MutableSet<PhotoVideoThumbNail>)
    }
    /**
     * Custom area mode counterpart, called from the close callback and from deleteCustomAreaPhoto
     * when the list runs empty.
     */
    interface CustomAreaDialogListener {
        fun onCloseCustomAreaPhotosDialog(deletedPhotosSet: MutableSet<PhotoVideoThumbNail>)
    }

    private val posService = BackendApiHandler()
    /**
     * Each delete method posts through this controller with an endpoint name, a form map and a
     * tag, and handles the reply in the callback it passes.
     */
    private val apiController = BackendAPIController(posService)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Reads the arguments before the view exists; a missing "type" leaves the mode empty and
        // skips all other reads, so the pager stays unconfigured.
        arguments?.let {
            photoParentType = it.getString("type","")?:""
            if(photoParentType.isNotEmpty()) {
                if(photoParentType == "album"){
                    photosJsonList = it.getStringArrayList("photos")?: ArrayList()
                } else if (photoParentType == "wayPoint") {
                    areaCardPhotosList = it.getParcelableArrayList("photos")?: ArrayList()
                    pinSeq = it.getString("pin_seq","")?:""
                } else if (photoParentType == "customArea") {
                    areaCardPhotosList = it.getParcelableArrayList("photos")?: ArrayList()
                    customMarkerSeq = it.getString("custom_marker_seq","")?:""
                } else {
                    // Any type other than the three above takes this branch, including "areaCard",
                    // the only other value onViewCreated builds an adapter for.
                    areaCardPhotosList = it.getParcelableArrayList("photos")?: ArrayList()
                    uid = it.getString("uid","") ?:""
                }
                // Without a "selectedPos" entry getInt returns 0, so the first photo is shown.
                selectedPos = it.getInt("selectedPos")
            }
        }
        // The dialog itself is the default one; its look comes from the style set in onCreate.
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo_slider_dialog, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clearing here means only deletions made since the view was last created are reported.
        deletedPhotosJsonSet.clear()
        deletedPhotosSet.clear()
        if(photoParentType.isNotEmpty()){
            viewpager = view.findViewById(R.id.photoSliderViewPager)
            if(photoParentType == "album") {
                // Each adapter gets two callbacks: the first closes the viewer and reports the
                // deleted set to the target fragment, the second opens the delete confirmation for
                // the page index it passes.
                userPhotosViewPagerSliderAdapter =
                    UserPhotosViewPagerSliderAdapter(
                        requireContext(),
                        photosJsonList,
                        { _ ->
                            (targetFragment as DialogListener).onFinishEditDialog(deletedPhotosJsonSet)
                            dismiss()
                        },
                        { pos ->
                            showAlertDialog("Delete \"Photo\"?","This photo will be deleted. This action cannot be undone.", getString(R.string.delete),getString(R.string.str_cancel),pos)
                        }
                    )
                viewpager.adapter = userPhotosViewPagerSliderAdapter
            } else if(photoParentType == "wayPoint") {
                areaCardPhotosViewPagerSliderAdapter =
                    AreaCardPhotosViewPagerSliderAdapter(
                        requireContext(),
                        areaCardPhotosList,
                        { _ ->
                            (targetFragment as WaypointDialogListener).onCloseDialog(deletedPhotosSet)
                            dismiss()
                        },
                        { pos ->
                            showAlertDialog("Delete \"Photo\"?","This photo will be deleted. This action cannot be undone.", getString(R.string.delete),getString(R.string.str_cancel),pos)
                        }
                    )
                viewpager.adapter = areaCardPhotosViewPagerSliderAdapter
            } else if(photoParentType == "customArea") {
                areaCardPhotosViewPagerSliderAdapter =
                    AreaCardPhotosViewPagerSliderAdapter(
                        requireContext(),
                        areaCardPhotosList,
                        { _ ->
                            (targetFragment as CustomAreaDialogListener).onCloseCustomAreaPhotosDialog(deletedPhotosSet)
                            dismiss()
                        },
                        { pos ->
                            showAlertDialog("Delete \"Photo\"?","This photo will be deleted. This action cannot be undone.", getString(R.string.delete),getString(R.string.str_cancel),pos)
                        }
                    )
                viewpager.adapter = areaCardPhotosViewPagerSliderAdapter
            } else if(photoParentType == "areaCard") {
                areaCardPhotosViewPagerSliderAdapter =
                    AreaCardPhotosViewPagerSliderAdapter(
                        requireContext(),
                        areaCardPhotosList,
                        { _ ->
                            (targetFragment as AreaCardDialogListener).onFinishDialog(deletedPhotosSet)
                            dismiss()
                        },
                        { pos ->
                            // Allow Delete option only if photo is uploaded by the login user.
                            if(areaCardPhotosList[pos].allowDelete == true){
                                showAlertDialog("Delete \"Photo\"?",
                                    "This photo will be deleted. This action cannot be undone.", getString(R.string.delete),getString(R.string.str_cancel),pos)
                            } else {
                                // An empty positive caption makes showAlertDialog add only the OK
                                // button, which just cancels, so no request is sent.
                                showAlertDialog("Error",
                                    "You can only delete the photos uploaded by you.", "",getString(R.string.str_ok),pos)
                            }


                        }
                    )
                viewpager.adapter = areaCardPhotosViewPagerSliderAdapter
            }

            // Set after the adapter is attached, since ViewPager ignores a current item set while
            // it has no adapter.
            viewpager.currentItem = selectedPos

        }
    }

    /**
     * Builds a non-cancelable confirmation alert for the photo at pos. A button is added only when
     * its caption is non-empty; the negative one just cancels, and the positive one cancels and
     * then calls the delete method matching photoParentType, so the request starts after the alert
     * has closed.
     */
    private fun showAlertDialog(
        strTitle: String,
        strMessage: String,
        positiveButtonCaption:String,
        negativeButtonCaption:String,
        pos :Int) {

        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setTitle(strTitle)
        alertDialogBuilder.setMessage(strMessage)

        if(negativeButtonCaption.isNotEmpty()){
            alertDialogBuilder.setNegativeButton(negativeButtonCaption
            ) { dialog, _ ->
                dialog.cancel()
            }
        }
        if (positiveButtonCaption.isNotEmpty()) {
            alertDialogBuilder.setPositiveButton(
                positiveButtonCaption
            ) { dialog, _ ->
                dialog.cancel()
                if(photoParentType == "album") {
                    deletePhoto(pos)
                } else if(photoParentType == "wayPoint"){
                    deleteWaypointPhoto(pos)
                } else if(photoParentType == "customArea"){
                    deleteCustomAreaPhoto(pos)
                }
                else if(photoParentType == "areaCard"){
                    deleteAreaCardPhoto(pos)
                }

            }
        }
        val alertDialog = alertDialogBuilder.create()
        // Non-cancelable, so a back press or outside touch cannot dismiss it; only a button closes
        // it.
        alertDialog.setCancelable(false)
        // Buttons are returned by getButton only once the dialog is shown, so the margin is
        // applied in the show listener; it needs a negative button, and each call in this class
        // passes a negative caption.
        alertDialog.setOnShowListener { arg: DialogInterface ->
            requireContext()
            val dialog = arg as AlertDialog
            val window = dialog.window

            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // 20 pixels on either side, as setMargins takes raw pixels rather than dp.
            layoutParams.setMargins(20, 0, 20, 0)
            negativeButton.layoutParams = layoutParams
        }
        alertDialog.show()
    }

    /**
     * Styled alert built with the AppCompat builder: a custom title TextView using the semibold
     * font, a centered message, and buttons recolored and set to mixed case once shown.
     */
    private fun showAlert(strTitle : String, strMessage : String, positiveButtonCaption:String, negativeButtonCaption:String, pos : Int) {
        val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        val title = TextView(requireContext())
        title.text = strTitle
        title.setPadding(10, 20, 10, 10)
        title.textSize = 18f
        val typeFace: Typeface? = ResourcesCompat.getFont(requireContext(),
            R.font.opensans_semibold
        )
        title.typeface = typeFace
        alertDialogBuilder.setCustomTitle(title)
        val spannableString = SpannableString(strMessage)
        val alignmentSpan = AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
        // Spanning from 0 to the full length centers every line of the message.
        spannableString.setSpan(alignmentSpan, 0, spannableString.length, 0)
        alertDialogBuilder.setMessage(spannableString)
        alertDialogBuilder.setCancelable(false)

        if(negativeButtonCaption.isNotEmpty()){
            alertDialogBuilder.setNegativeButton(negativeButtonCaption
            ) { dialog, _ ->
                dialog.cancel()
            }
        }

        if (positiveButtonCaption.isNotEmpty()) {
            alertDialogBuilder.setPositiveButton(
                positiveButtonCaption
            ) { dialog, _ ->
                dialog.cancel()
                if(photoParentType == "album") {
                    deletePhoto(pos)
                }
                if (photoParentType == "wayPoint") {
                    deleteWaypointPhoto(pos)
                } else {
                    deleteAreaCardPhoto(pos)
                    Toast.makeText(
                        context,
                        "Area Card Photo delete functionality to be implemented.",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
        }

        val alertDialog = alertDialogBuilder.create()
        // Colors and fonts go on in the show listener because the buttons exist only after the
        // dialog has been shown.
        alertDialog.setOnShowListener { arg: DialogInterface ->
            val context = requireContext()
            val dialog = arg as androidx.appcompat.app.AlertDialog
            val window = dialog.window
            val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            positiveButton.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.farwideTextColorRed
                )
            )
            positiveButton.typeface = typeFace
            positiveButton.isAllCaps = false
            negativeButton.isAllCaps = false
            negativeButton.setTextColor(ContextCompat.getColor(context, R.color.farwideBlueColor))
            negativeButton.typeface = typeFace
        }
        alertDialog.show()
    }

    /**
     * Deletes the waypoint photo at pos on the server, then removes it locally. The spinner shows
     * during the request and is hidden on each exit path. A photo without an image URL ends here
     * with a toast and no request.
     */
    private fun deleteWaypointPhoto(pos: Int) {

        val viewFragment = targetFragment as WaypointDialogListener
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        val photo = areaCardPhotosList[pos]
        if(photo.imageUrl == null || photo.imageUrl?.isEmpty() == true){
            Toast.makeText(requireContext(), "Failed to fetch url", Toast.LENGTH_SHORT).show()
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            return
        }
        val dataMap = mutableMapOf<String, String>()
        // The pin's sequence value goes under "uid"; the server identifies the image by its URL.
        dataMap["cmd"] = "deleteCustomPinImage"
        dataMap["uid"] = pinSeq
        dataMap["imageUrl"] = photo.imageUrl!!
        val tag = "deleteCustomPinImage"
        this.apiController.post("api", dataMap, tag) { response ->

            val strError = "Invalid response received."
            // A null or empty reply becomes an empty object, which has no errorCode and so falls
            // to the error branch.
            val data = if (response.isNullOrEmpty()) JSONObject() else JSONObject(response)

            var strErrorCode = ""
            try {
                if (data.has("errorCode")) strErrorCode = data.getString("errorCode")
            } catch (e: Exception) {
                // an unreadable error code is treated as a failure
            }

            // Success only when errorCode is present and reads as the string "0"; the empty
            // default counts as failure.
            if(strErrorCode.isNotEmpty() && strErrorCode == "0") {
                // Recorded before removal, since removeAt shifts later items down into pos.
                deletedPhotosSet.add(areaCardPhotosList[pos])
                try {
                    areaCardPhotosList.removeAt(pos)
                } catch (e: Exception) {
                    Timber.e("%s", e.message)
                }
                // Picks the page to show after removal. Example: with three photos and pos 1, two
                // remain and selectedPos is 1, the photo that followed the deleted one. Deleting
                // the last page gives an index one past the end, which ViewPager clamps to the new
                // last page.
                selectedPos = if (areaCardPhotosList.size == 0) {
                    0
                } else if (areaCardPhotosList.size >= pos) {
                    pos
                } else {
                    pos - 1
                }
                // Once nothing is left, the deleted set goes to the listener and the dialog closes
                // instead of showing an empty pager.
                if (areaCardPhotosList.size == 0) {
                    areaCardPhotosViewPagerSliderAdapter.notifyDataSetChanged()
                    viewFragment.onCloseDialog(deletedPhotosSet)
                    dismiss()
                    requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                        View.GONE
                } else {
                    areaCardPhotosViewPagerSliderAdapter.notifyDataSetChanged()
                    viewpager.currentItem = selectedPos
                    requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                        View.GONE
                }
            } else {
                // The server's errorMsg is shown when it is a string; a missing or non-string
                // value throws and shows the generic message instead.
                try {
                    val errorMsg = data.get("errorMsg") as String
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, strError, Toast.LENGTH_SHORT).show()
                }
                requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            }
        }

    }

    /**
     * Same flow as deleteWaypointPhoto, but on the api_v2 endpoint with the custom area sequence,
     * the photo URL and the fixed custom type "CA".
     */
    private fun deleteCustomAreaPhoto(pos: Int) {
        val viewFragment = targetFragment as CustomAreaDialogListener
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        val photo = areaCardPhotosList[pos]
        if(photo.imageUrl == null || photo.imageUrl?.isEmpty() == true){
            Toast.makeText(requireContext(), "Failed to fetch url", Toast.LENGTH_SHORT).show()
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            return
        }
        val dataMap = mutableMapOf<String, String>()
        dataMap["cmd"] = "deleteCustomPhotos"
        dataMap["custom_seq"] = customMarkerSeq
        dataMap["photo_url"] = photo.imageUrl!!
        dataMap["custom_type"] = "CA"
        val tag = "deleteCustomPhotos"

        this.apiController.post("api_v2", dataMap, tag) { response ->
            val strError = "Invalid response received."
            // Starts at "-1", so a reply without errorCode fails the success check.
            var strErrorCode = "-1"

            val data = if (response.isNullOrEmpty()) JSONObject() else JSONObject(response)

            try {
                if (data.has("errorCode")) strErrorCode = data.getString("errorCode")
            } catch (e: Exception) {
                // an unreadable error code is treated as a failure
            }

            if (strErrorCode.isNotEmpty() && strErrorCode == "0") {
                deletedPhotosSet.add(areaCardPhotosList[pos])
                try {
                    areaCardPhotosList.removeAt(pos)
                } catch (e: Exception) {
                    Timber.e("%s", e.message)
                }
                // Example: removing index 0 of two photos leaves one, and selectedPos becomes 0.
                selectedPos = if (areaCardPhotosList.size == 0) {
                    0
                } else if (areaCardPhotosList.size >= pos) {
                    pos
                } else {
                    pos - 1
                }
                // An empty list closes the dialog through the custom area listener.
                if (areaCardPhotosList.size == 0) {
                    areaCardPhotosViewPagerSliderAdapter.notifyDataSetChanged()
                    viewFragment.onCloseCustomAreaPhotosDialog(deletedPhotosSet)
                    dismiss()
                    requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                        View.GONE
                } else {
                    areaCardPhotosViewPagerSliderAdapter.notifyDataSetChanged()
                    viewpager.currentItem = selectedPos
                    requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                        View.GONE
                }
            } else {
                try {
                    val errorMsg = data.get("errorMsg") as String
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, strError, Toast.LENGTH_SHORT).show()
                }
                requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            }
        }
    }

    /**
     * Deletes an area card photo; unlike the other thumbnail modes it normalises the URL scheme
     * first and expects errorCode as a JSON number.
     */
    private fun deleteAreaCardPhoto(pos: Int) {
        val viewFragment = targetFragment as AreaCardDialogListener
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        val photo = areaCardPhotosList[pos]
        if(photo.imageUrl == null || photo.imageUrl?.isEmpty() == true){
            Toast.makeText(requireContext(), "Failed to fetch url", Toast.LENGTH_SHORT).show()
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            return
        }
        var imgUrl = photo.imageUrl!!
        // The check ignores case, so a URL starting with "HTTPS:" is kept; anything else, such as
        // a scheme-relative value starting with "//", gets "https:" prepended.
        if (!imgUrl.startsWith("https:",true))
            imgUrl = "https:$imgUrl"

        val dataMap = mutableMapOf<String, String>()
        dataMap["cmd"] = "deleteAreaCardImage"
        dataMap["uid"] = uid
        dataMap["imageUrl"] = imgUrl
        val tag = "deleteAreaCardImage"
        this.apiController.post("api", dataMap, tag) { response ->

            val data = JSONObject(response)
            var errorCode = -1
            try {
                // The cast needs errorCode to be a JSON integer; a string "0" or a missing key
                // throws, leaves -1 and takes the error branch.
                errorCode = data.get("errorCode") as Int
            } catch (e:Exception) {
                // an unreadable error code is treated as a failure
            }
            if (errorCode == 0) {
                // Add and remove share one try, so an out-of-range index skips both.
                try {
                    deletedPhotosSet.add(areaCardPhotosList[pos])
                    areaCardPhotosList.removeAt(pos)
                } catch (e:Exception) {
                    Timber.e("%s", e.message)
                }
                selectedPos = if(areaCardPhotosList.size == 0){
                    0
                } else if (areaCardPhotosList.size >= pos) {
                    pos
                } else {
                    pos - 1
                }
                if(areaCardPhotosList.size == 0){
                    areaCardPhotosViewPagerSliderAdapter.notifyDataSetChanged()
                    viewFragment.onFinishDialog(deletedPhotosSet)
                    dismiss()
                } else {
                    areaCardPhotosViewPagerSliderAdapter.notifyDataSetChanged()
                    viewpager.currentItem = selectedPos
                }

            } else {
                val errorMsg = data.get("errorMsg") as String
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }

            // Runs on both outcomes; the safe call covers the case where the view is already gone
            // after dismiss.
            view?.findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
        }
    }

    /**
     * Album mode delete: reads media_seq from the JSON string at pos and posts deletePrivateMedia
     * to api_v2. There is no URL check here; getString throws if the entry lacks media_seq.
     */
    private fun deletePhoto(pos: Int) {
        val viewFragment = targetFragment as DialogListener
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE

        val json = JSONObject(photosJsonList[pos])
        val dataMap = mutableMapOf<String, String>()
        dataMap["cmd"] = "deletePrivateMedia"
        dataMap["media_seq"] = json.getString("media_seq")
        val tag = "deleteAlbum"
        this.apiController.post("api_v2", dataMap, tag) { response ->
            val data = JSONObject(response)
            var errorCode = -1
            try {
                errorCode = data.get("errorCode") as Int
            } catch (e:Exception) {
                // an unreadable error code is treated as a failure
            }
            // errorCode must be the integer 0, as in deleteAreaCardPhoto.
            if (errorCode == 0) {
                try {
                    // The JSON string itself is stored, so the listener receives the entries'
                    // original strings rather than indexes.
                    deletedPhotosJsonSet.add(photosJsonList[pos])
                    photosJsonList.removeAt(pos)
                    // Example: with one photo left, removal leaves zero, so selectedPos is 0 and
                    // the dialog closes below.
                    selectedPos = if(photosJsonList.size == 0){
                        0
                    } else if (photosJsonList.size >= pos) {
                        pos
                    } else {
                        pos - 1
                    }
                    if(photosJsonList.size == 0){
                        userPhotosViewPagerSliderAdapter.notifyDataSetChanged()
                        viewFragment.onFinishEditDialog(deletedPhotosJsonSet)
                        dismiss()
                    } else {
                        userPhotosViewPagerSliderAdapter.notifyDataSetChanged()
                        viewpager.currentItem = selectedPos

                    }
                } catch (e:Exception) {
                    Timber.e("%s",e.message)

                }
            } else {
                val errorMsg = data.get("errorMsg") as String
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }

            // Hides the spinner for both outcomes.
            requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle takes effect only when called before the dialog is created in onCreateDialog;
        // STYLE_NO_FRAME drops the dialog frame so the layout and theme control the look.
        setStyle(STYLE_NO_FRAME, R.style.MyDialogTheme)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

}
