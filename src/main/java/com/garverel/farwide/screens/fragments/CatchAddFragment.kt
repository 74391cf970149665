/*
 * Collects a catch record from a form and posts it, with a JPEG of a picked image, through
 * BackendAPIController.addCatch. On view creation it disables Save, takes view models shared with
 * the activity, and looks up a place for the last map center to prefill locationJson;
 * FindLocationActivity can later replace that location. Gallery and location results both arrive
 * in onActivityResult1, told apart by the codes 154 and 159 that their launchers pass. Decoding an
 * image fills imageData and enables Save. addCatch checks the fields in a fixed order and shows a
 * loading overlay; on errorCode 0 it refreshes the catch log and leaves the screen once the alert
 * is confirmed.
 */
package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.FindLocationActivity
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.garverel.farwide.screens.viewmodels.SolunarViewModel
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import org.json.JSONObject
import timber.log.Timber

/**
 * Holds the same key string as the companion's ARG_PARAM1, which newInstance and onCreate use.
 */
private const val ARG_PARAM1 = "param1"

class CatchAddFragment : Fragment() {
    /**
     * Set from the arguments in onCreate, stays null when no arguments were given, and is then
     * only logged.
     */
    private var param1: String? = null
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var appContext: Context
    /**
     * Today's date, read again on each tap of the date row and used as the date picker's starting
     * selection.
     */
    var month = 0
    var day = 0
    var year = 0
    /**
     * The date the user picked; the month is zero-based as in Calendar, so March is 2.
     */
    var myDay = 0
    var myMonth = 0
    var myYear = 0
    /**
     * The current time of day, read after a date is picked and used as the time picker's starting
     * value.
     */
    var hour = 0
    var minute = 0
    /**
     * The picked hour (0 to 23) and minute, which getTime formats for display.
     */
    var myHour = 0
    var myMinute = 0
    /**
     * Code sent as catch_type: "H" for Hunting or "F" for Fishing, set in showAlertCatchType; it
     * is null until chosen and is then sent as an empty string.
     */
    private var catchType:String? = null
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    /**
     * JPEG bytes of the picked image; null until a decode succeeds, and addCatch refuses to send
     * while it is null or empty.
     */
    private var imageData: ByteArray? = null
    /**
     * Location JSON built by feedViewModel, either from the startup lookup or from the
     * FindLocationActivity result; addCatch checks it first and stops while it is empty.
     */
    private var locationJson = ""
    /**
     * Read from resources in onViewCreated before getUserLocation passes it to the place lookup.
     */
    private var accessToken = ""

    // Result launchers have to be registered before the fragment is created
    private val locationResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onActivityResult1(159, result)
    }

    /**
     * Passes 154 so that onActivityResult1 treats the result as a picked image; the location
     * launcher passes 159.
     */
    private val galleryResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onActivityResult1(154, result)
    }

    companion object {
        private const val ARG_PARAM1 = "param1"

        @JvmStatic
        fun newInstance(param1: String): CatchAddFragment {
            val fragment = CatchAddFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
        }
        Timber.e("paramss %s",param1)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.catch_add_fragment, container, false)
    }

    /**
     * Order matters here: the view models and the access token must be set before getUserLocation
     * runs, because it reads searchResultViewModel, feedViewModel and accessToken.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appContext = requireActivity().applicationContext
        Glide.with(this).load(R.drawable.loader).into(view.findViewById<ImageView>(R.id.ivLoader))
        view.findViewById<ImageView>(R.id.ivBackButton).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<TextView>(R.id.tvSave).setOnClickListener {
            addCatch()
        }
        // The catch type, hours spent and image fields each open a dialog or picker on click.
        view.findViewById<TextInputEditText>(R.id.etCatchType).setOnClickListener { showAlertCatchType() }
        view.findViewById<ImageView>(R.id.ivCatchImage).setOnClickListener { launchGallery() }
        view.findViewById<TextInputEditText>(R.id.etHrsSpent).setOnClickListener { showHrsSpentDialog() }

        // The chosen place comes back through locationResultLauncher to onActivityResult1 with
        // code 159.
        view.findViewById<ConstraintLayout>(R.id.searchLocationLayout).setOnClickListener {
            val intent = Intent(requireContext(), FindLocationActivity::class.java)

            locationResultLauncher.launch(intent)

        }

        //-------------->DatePicker and TimePicker<----------------------

        view.findViewById<ConstraintLayout>(R.id.dateTimeLayout).setOnClickListener {
            // Each tap resets the starting date to today; the time picker is opened from inside
            // the date callback, so it appears only after a date has been set.
            val c: Calendar = Calendar.getInstance()
            day = c.get(Calendar.DAY_OF_MONTH)
            month = c.get(Calendar.MONTH)
            year = c.get(Calendar.YEAR)

            val datePicker =
                DatePickerDialog(requireContext(), { _, mYear, mMonth, mDay ->
                    myDay = mDay
                    myYear = mYear
                    myMonth = mMonth

                    requireView().findViewById<TextView>(R.id.tvSelectedDate).visibility = View.VISIBLE
                    // Only the date fields are replaced and the time of day stays at now, but the
                    // pattern prints only month, day and year.
                    val calendar = Calendar.getInstance()
                    calendar.set(myYear, myMonth, myDay);
                    val format = SimpleDateFormat("MMM dd, yyyy");
                    val formattedDate = format.format(calendar.time).toString()

                    requireView().findViewById<TextView>(R.id.tvSelectedDate).text = formattedDate

                    val timeCalendar = Calendar.getInstance()
                    hour = timeCalendar.get(Calendar.HOUR_OF_DAY)
                    minute = timeCalendar.get(Calendar.MINUTE)
                    // false selects a 12-hour clock; the lambda's minute parameter shadows the
                    // field, so myMinute gets the picked value while the minute field keeps the
                    // starting one.
                    TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        myHour = hourOfDay
                        myMinute = minute
                        requireView().findViewById<TextView>(R.id.tvSelectedTime).visibility = View.VISIBLE
                        // getTime(14, 5) gives "02:05" followed by the default locale's marker,
                        // upper-cased here, e.g. "02:05 PM".
                        getTime(myHour, myMinute)?.let { time ->
                            requireView().findViewById<TextView>(R.id.tvSelectedTime).text =
                                time.uppercase(Locale.getDefault())
                        }
                    }, hour, minute, false).show()
                }, year, month, day)
            datePicker.show()
        }

        // Scoped to the activity, so these are the same instances other fragments of that activity
        // use; searchResultViewModel supplies the last map center.
        searchResultViewModel = ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        accessToken = resources.getString(R.string.mapbox_access_token)

        // Save stays disabled until createImageData has turned an image into bytes.
        setButtonColor(false)

        getUserLocation()

    }

    /**
     * Reads user_seq from the stored user-info JSON, then reads every field and stops with an
     * alert at the first empty one; otherwise it shows the loading overlay and posts the catch
     * together with the image bytes.
     */
    private fun addCatch(){
        var userSeq = ""
        var userInfo =
            Util.getStringFromSharedPreferences(requireActivity(), "user-info")

        // When no user-info is stored, or it parses to an empty object, userSeq stays empty and is
        // still sent as seq.
        if (userInfo != null && userInfo.isNotEmpty()) {
            var json = Json(JsonConfiguration.Stable)
            val userDetails = json.parseJson(userInfo).jsonObject

            if(!userDetails.isEmpty())
                userSeq = Util.getStringFromJsonObject(userDetails, "user_seq").toString()
        }

        // This local catchType holds the displayed text, Hunting or Fishing, and only drives the
        // empty check; the request uses the field's code through this.catchType.
        val catchType = requireView().findViewById<TextInputEditText>(R.id.etCatchType).text?.trim().toString()
        val catchName = requireView().findViewById<TextInputEditText>(R.id.etCatchName).text?.trim().toString()
        val catchDate = requireView().findViewById<TextView>(R.id.tvSelectedDate).text?.trim().toString()
        val catchTime = requireView().findViewById<TextView>(R.id.tvSelectedTime).text?.trim().toString()
        val catchCount = requireView().findViewById<TextInputEditText>(R.id.etCatchCount).text?.trim().toString()
        val hrsSpent = requireView().findViewById<TextInputEditText>(R.id.etHrsSpent).text?.trim().toString()
        val catchDescription = requireView().findViewById<TextInputEditText>(R.id.etNote).text?.trim().toString()
        val lures = requireView().findViewById<TextInputEditText>(R.id.etLure).text?.trim().toString()
        // The Float rating as text: four stars gives "4.0" and three and a half gives "3.5".
        val catchRating = requireView().findViewById<AppCompatRatingBar>(R.id.ratingBar).rating.toString()

        // Checks run in this order: location, type, name, date, time, count, hours spent, image;
        // each failure shows its own message and returns before anything is sent.
        if(locationJson.isEmpty()){
            showAlert("Error", "Location can not be empty.", false)
            return
        }
        if(catchType.isEmpty()){
            showAlert("Error", "Catch type can not be empty.",false)
            return
        }
        if(catchName.isEmpty()){
            showAlert("Error", "Catch name can not be empty.", false)
            return
        }
        if(catchDate.isEmpty()){
            showAlert("Error", "Catch date can not be empty.", false)
            return
        }
        if(catchTime.isEmpty()){
            showAlert("Error", "Catch time can not be empty.", false)
            return
        }
        if(catchCount.isEmpty()){
            showAlert("Error", "Catch count can not be empty.", false)
            return
        }
        if(hrsSpent.isEmpty()){
            showAlert("Error", "Catch time spent can not be empty.", false)
            return
        }
        // True both for null (null != false) and for an empty array, so a missing image is caught
        // here.
        if(imageData?.isEmpty() != false){
            showAlert("Error", "Catch image can not be empty.", false)
            return
        }

        // Date and time text joined by one space, the date label followed by text such as "02:05
        // PM".
        val catchDateTime = "$catchDate $catchTime"

        // The loading frame and overlay stay visible until the response callback hides them.
        requireView().findViewById<FrameLayout>(R.id.loading).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.overlay).visibility = View.VISIBLE

        // Every value is sent as a string; params is the same fixed text on every call.
        val paramMap = mutableMapOf("cmd" to "addCatch",
            "catch_type" to this.catchType.orEmpty(),
            "catch_date" to catchDateTime,
            "catch_count" to catchCount,
            "catch_name" to catchName,
            "time_spent" to hrsSpent,
            "ratings" to catchRating,
            "seq" to userSeq,
            "notes" to catchDescription,
            "lure" to lures,
            "location" to locationJson,
            "params" to "[[\"l\",1024,1024,93,0]]")

        Timber.e("adcatch %s", paramMap.toString())

        // imageData is non-null here because the check above returns otherwise. The callback
        // returns early when the fragment is detached or has no view, since requireView and
        // requireActivity below would throw.
        apiController.addCatch("api", paramMap, imageData!!, "addCatch") response@{ data ->
            if (!isAdded || view == null) return@response
            var jsonResponse:JSONObject
            // A null or empty response becomes an empty object, which leaves errorCode at -1 and
            // shows the error alert with an empty message.
            if(data.isNullOrEmpty()){
                jsonResponse = JSONObject()
            }
            else
                jsonResponse = JSONObject(data)
            var errorCode = -1
            try {
                // A missing key makes get throw, and a non-Int value such as the string "0" fails
                // the cast; both are caught and leave errorCode at -1.
                errorCode = jsonResponse.get("errorCode") as Int
            } catch (e: Exception) {
            }
            if (errorCode == 0) {
                // The log beneath fetches its All tab and the catch's own tab again.
                val solunarViewModel = ViewModelProvider(requireActivity())[SolunarViewModel::class.java]
                solunarViewModel.sendGetCatchLogDataRequestToServer("")
                solunarViewModel.sendGetCatchLogDataRequestToServer(this.catchType.orEmpty())
                // true makes the OK button pop this fragment off the back stack.
                showAlert("Catch Updated","Catch information updated successfully.", true)
            }
            else
                showAlert("Error", jsonResponse.optString("errorMsg") ,false)

            // Runs after either branch's alert, hiding the overlay for every response that gets
            // this far.
            requireView().findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
            requireView().findViewById<View>(R.id.overlay).visibility = View.GONE
        }
    }

    /**
     * Only toggles whether the Save text is enabled and sets its color: FarwideDarkGrey when
     * active, farwideColorGrey when not.
     */
    private fun setButtonColor(isActive:Boolean){
        if(isActive){
            requireView().findViewById<TextView>(R.id.tvSave).isEnabled = true
            requireView().findViewById<TextView>(R.id.tvSave).setTextColor(ContextCompat.getColor(requireContext(),
                R.color.FarwideDarkGrey))
        }
        else{
            requireView().findViewById<TextView>(R.id.tvSave).isEnabled = false
            requireView().findViewById<TextView>(R.id.tvSave).setTextColor(ContextCompat.getColor(requireContext(),
                R.color.farwideColorGrey))
        }
    }

    /**
     * Does nothing when the fragment is not attached, because requireContext would throw.
     */
    private fun showAlert(strTitle: String, strMessage: String, isCloseScreen: Boolean) {
        if (!isAdded) {
            return;
        }

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        builder.setCancelable(true)
        // isCloseScreen decides whether confirming also leaves the screen, right after the dialog
        // is cancelled.
        builder.setNeutralButton(android.R.string.ok) { dialog, _ ->
            dialog.cancel()
            if(isCloseScreen)
                parentFragmentManager.popBackStackImmediate()
        }

        val alertDialog = builder.create()
        // The neutral button exists only once the dialog is shown, so it is centered from the show
        // listener.
        alertDialog.setOnShowListener { dialog: DialogInterface ->
            val neutralButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL)
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            neutralButton.layoutParams = layoutParams
        }

        alertDialog.show()
    }

    /**
     * Picking an option writes its name to etCatchType and its code to catchType; the positive
     * button is labelled cancel and only closes the dialog.
     */
    private fun showAlertCatchType() {
        if (!isAdded) {
            return;
        }

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Select catch type")
        builder.setCancelable(true)
        builder.setPositiveButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }
        val catchTypeOptions = arrayOf<CharSequence>("Hunting", "Fishing")
        // Index 0 maps to Hunting and "H"; any other index, in practice 1, maps to Fishing and
        // "F".
        builder.setItems(catchTypeOptions) { dialog, which ->
            // The 'which' argument contains the index position
            // of the selected item
            when (which) {
                0 -> {
                    requireView().findViewById<TextInputEditText>(R.id.etCatchType).setText(catchTypeOptions[0])
                    catchType = "H"
                }
                else -> {
                    requireView().findViewById<TextInputEditText>(R.id.etCatchType).setText(catchTypeOptions[1])
                    catchType = "F"
                }
            }
            dialog.cancel()
        }

        val alertDialog = builder.create()

        alertDialog.show()
    }

    /**
     * Formats an hour (0 to 23) and a minute on today's date as a 12-hour time with the default
     * locale's marker, e.g. getTime(0, 30) gives "12:30" with the AM marker.
     */
    fun getTime(hr: Int, min: Int): String? {
        val cal: Calendar = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hr)
        cal.set(Calendar.MINUTE, min)
        val sdf = SimpleDateFormat("hh:mm a")
        return sdf.format(cal.getTime())
    }

    /**
     * Opens a dialog with an hour wheel (0 to 24) and a minute wheel (0 to 59); OK writes text
     * such as "3 Hrs, 15 Min", which addCatch sends unchanged as time_spent.
     */
    fun showHrsSpentDialog(){
        val builder = AlertDialog.Builder(requireContext())

        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.custom_dialog_numberpicker, null)
        builder.setView(dialogLayout)

        val hrPicker = dialogLayout.findViewById<NumberPicker>(R.id.hrNumberPicker)
        hrPicker.maxValue = 24
        hrPicker.minValue = 0
        val minPicker = dialogLayout.findViewById<NumberPicker>(R.id.minNumberPicker)
        minPicker.maxValue = 59
        minPicker.minValue = 0
        // Only the hour wheel stops at its ends; the minute wheel keeps its default setting.
        hrPicker.wrapSelectorWheel = false

        builder.setPositiveButton("Ok") { dialog, _ ->
            requireView().findViewById<TextInputEditText>(R.id.etHrsSpent).setText("${dialogLayout.findViewById<NumberPicker>(R.id.hrNumberPicker).value.toString()} Hrs, ${dialogLayout.findViewById<NumberPicker>(R.id.minNumberPicker).value.toString()} Min")
            dialog.dismiss()
        }

        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    /**
     * Asks for an image with ACTION_PICK; the result reaches onActivityResult1 with code 154.
     */
    private fun launchGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"

        galleryResultLauncher.launch(intent)
    }

    /**
     * Routes each result by the code its launcher passes: 154 is a picked image, accepted only
     * with RESULT_OK, and 159 is a chosen location, which also needs RESULT_OK inside its branch;
     * cancelled results change nothing.
     */
    fun onActivityResult1(requestCode: Int, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && requestCode == 154) {
            //data.getData returns the content URI for the selected Image
            val selectedImage = result.data?.data
            selectedImage?.let {
                requireView().findViewById<ImageView>(R.id.ivCatchImage).setImageURI(it)
                createImageData(it)
            }
        }
        else if(requestCode == 159){

            if (result.resultCode == Activity.RESULT_OK) {
                val selectedLocation = result.data?.getStringExtra("LOCATION")
                // The LOCATION extra is display text only; a missing or empty one leaves the label
                // as it was.
                if (!selectedLocation.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvSelectedLocation).text = selectedLocation
                    if (requireView().findViewById<TextView>(R.id.tvSelectedLocation).text.isNotEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvSelectedLocation).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvSelectedLocation).visibility = View.GONE
                    }
                }

                // LOCATION_JS carries the place as JSON text and replaces locationJson only when
                // present and non-empty; without it the startup location stays.
                val locationJs = result.data?.getStringExtra("LOCATION_JS")

                if (!locationJs.isNullOrEmpty()) {

                    val feature = Util.convertStringToJson(locationJs)

                    // A null result is stored as an empty string, and addCatch then stops at its
                    // location check.
                    locationJson = feedViewModel.createLocationJsonForNewFeed(feature)?: ""

                }
            }
        }
    }

    /**
     * Decodes the picked image, compresses it to JPEG and stores the bytes, enabling Save on
     * success.
     */
    private fun createImageData(uri: Uri){
        // Cleared first so that a failed decode leaves no bytes from an earlier pick; addCatch
        // then rejects the image as empty.
        imageData = null
        // API 29 and up decode with ImageDecoder; older versions use
        // MediaStore.Images.Media.getBitmap, which the block below follows with a rotation step.
        var bitmap = try { if (Build.VERSION.SDK_INT >= 29) {
            val source = ImageDecoder.createSource(requireContext().contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        } else {
            MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)
        } } catch (e: Exception) {
            // The failure is logged and the method ends with imageData still null.
            Timber.e(e, "Image decode failed")
            return
        }

        bitmap?.let{
            if(Build.VERSION.SDK_INT < 29){
                bitmap = Util.rotateImageIfRequired(requireContext(),bitmap, uri)}

            val baos = ByteArrayOutputStream()
            // 93 is the JPEG quality on the 0 to 100 scale.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 93, baos)
            imageData = baos.toByteArray()
            // This is the only place in the class that enables Save.
            setButtonColor(true)
        }
    }

    /**
     * Asks the place lookup about the last map center, then uses the first returned feature to
     * fill locationJson and the location label.
     */
    private fun getUserLocation(){
        val lastLocationValues = searchResultViewModel.getLastLocationValues()
        // The query is "longitude,latitude"; when curCenter is null, both halves become the text
        // null, giving "null,null".
        apiController.getPlacesSuggestions("${lastLocationValues.curCenter?.longitude},${lastLocationValues.curCenter?.latitude}",
            "", accessToken, "findCurrentLoc") { data ->

            var featuresJsonObject = Util.convertStringToJson(data)
            // An empty response object, an empty features array or any exception leaves
            // locationJson and the label unchanged.
            if(!featuresJsonObject.isEmpty()){

                try {
                    val jsonArray = Util.getJsonArrayFromJsData(featuresJsonObject, "features")
                    if(!jsonArray.isEmpty()) {
                        val jsonObject = jsonArray[0].jsonObject
                        locationJson = feedViewModel.createLocationJsonForNewFeed(jsonObject) ?: ""

                        requireView().findViewById<TextView>(R.id.tvSelectedLocation).text =
                            feedViewModel.getNewFeedLocationString()

                        if (requireView().findViewById<TextView>(R.id.tvSelectedLocation).text.isNotEmpty()) {
                            requireView().findViewById<TextView>(R.id.tvSelectedLocation).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.tvSelectedLocation).visibility = View.GONE
                        }
                    }


                } catch (e: Exception) {
                }

            }
        }
    }
}
