/*
 * Lets the user edit a profile whose JSON arrives in the "profileData" intent extra, filling the
 * name, title, description, website, email, location and up to three tag chips. The stored
 * "user-info" shared preference fills in the picture and location when the profile lacks them.
 * Changing a text field, chip, picture or location enables the save button. Saving validates the
 * names and website, builds a location JSON, posts everything to the backend and then merges the
 * same values into the stored user info. A picked gallery image is uploaded at once and only its
 * returned URL is kept, locations come back from FindLocationActivity under request code 161, and
 * leaving the screen hands the current values back to the caller as result extras.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModelProvider

import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip
import com.squareup.picasso.Picasso
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomSpannable
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

import org.json.JSONObject

/**
 * Most state lives in plain fields (tags, city, state, country, zipcode, locationJson,
 * profilePicUrl) that several methods write in turn. The last writer wins, so their call order
 * decides what is sent, stored and returned.
 */
class EditProfileActivity: AppCompatActivity() {

    private lateinit var etFirstName: EditText
    private lateinit var etLastName: EditText
    private lateinit var etTitle: EditText
    private lateinit var etDesc: EditText
    /**
     * Assigned only in addEditTextinFlexBoxLayout, so that method must run before parseProfileData
     * or any chip handler touches this field.
     */
    private lateinit var etChipName: EditText
    private lateinit var etWebsite: EditText
    private lateinit var etEmail: EditText
    /**
     * Holds the tag chips followed by the inflated input layout, which is always the last child.
     * Child count minus one is therefore the number of chips, and a child count of 4 means three
     * tags.
     */
    private lateinit var tagsFlexBoxLayout: FlexboxLayout

    private lateinit var ivUserPic: ImageView
    lateinit var ivLoader: ImageView
    lateinit var ivLocation: ImageView

    private lateinit var tvUserInitials: TextView
    lateinit var tvLocation: TextView

    private lateinit var noLocationSelectedLayout: RelativeLayout

    /**
     * JPEG bytes made by createImageData. They are reset to null at the start of each conversion,
     * so a decode that yields no bitmap leaves nothing to upload.
     */
    private var imageData: ByteArray?= null
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    /**
     * Carries an "https:" scheme whenever it is set here. It goes back to the caller on back press
     * and into the stored user info.
     */
    private var profilePicUrl = ""
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel

    /**
     * JSON string sent as the "location" parameter. It is written by parseProfileData, by the
     * reverse lookup in getUserLocation, by a FindLocationActivity result, or rebuilt from the
     * shown text in updateUserProfile.
     */
    private var locationJson = ""
    private var accessToken = ""
    /**
     * Raw profile JSON taken from the launching intent and parsed once in parseProfileData.
     */
    private var profileData = ""

    /**
     * Comma-joined chip texts rebuilt by getAddedChips. For example, chips "art" and "food" give
     * "art,food".
     */
    var tags = ""
    var city = ""
    var state = ""
    var country = ""
    var zipcode = ""

    lateinit var loading: FrameLayout
    lateinit var overlay: View

    companion object {
        private const val IMAGE_PICK_CODE = 999
    }

    /**
     * True only after FindLocationActivity returns RESULT_OK. While it is false, updateUserProfile
     * derives locationJson from the text in tvLocation instead.
     */
    var locationUpdated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_profile_activity)
        supportActionBar?.hide()

        // All three view models are scoped to this activity, so they hold no data from other
        // screens unless their own code loads it.
        feedViewModel = ViewModelProvider(this).get(FeedViewModel::class.java)
        areaCardViewModel = ViewModelProvider(this).get(AreaCardHolderViewModel::class.java)
        searchResultViewModel = ViewModelProvider(this).get(SearchResultViewModel::class.java)
        accessToken = this@EditProfileActivity.resources.getString(R.string.mapbox_access_token)

        // The extra must be present and must be a String, or this cast throws before any view is
        // set up.
        profileData = intent.extras?.get("profileData") as String

        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val tvSaveProfile = findViewById<TextView>(R.id.tvSaveProfile)
        tvUserInitials = findViewById<TextView>(R.id.tvUserInitials)
        loading = findViewById<FrameLayout>(R.id.loading)
        ivLoader = findViewById<ImageView>(R.id.ivLoader)
        ivUserPic = findViewById<ImageView>(R.id.ivUserPic)
        noLocationSelectedLayout = findViewById<RelativeLayout>(R.id.noLocationSelectedLayout)
        etFirstName = findViewById<EditText>(R.id.etFirstName)
        tvLocation = findViewById(R.id.tvLocation)
        ivLocation = findViewById<ImageView>(R.id.ivLocation)
        etWebsite = findViewById<EditText>(R.id.etWeb)
        etLastName = findViewById<EditText>(R.id.etLastName)
        overlay = findViewById(R.id.overlayViewEdit)
        etEmail = findViewById<EditText>(R.id.etEmail)
        etTitle = findViewById<EditText>(R.id.etTitle)
        etDesc = findViewById<EditText>(R.id.etDesc)
        tagsFlexBoxLayout = findViewById<FlexboxLayout>(R.id.tagsFlexBoxLayout)
        // Limits the short description to 150 characters as it is typed or pasted.
        etDesc.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(150))

        Glide
            .with(this@EditProfileActivity)
            .load(R.drawable.loader)
            .into(ivLoader)

        // A filter returning "" drops the whole inserted chunk, and returning null keeps it
        // unchanged. Pasting "a b" therefore inserts nothing, while "ab" goes in as is.
        etEmail.filters = arrayOf<InputFilter>(object : InputFilter {
            override fun filter(
                source: CharSequence?, start: Int, end: Int,
                dest: Spanned?, dstart: Int, dend: Int
            ): CharSequence? {
                // Whitespace is not allowed in an email address
                if (source != null) {
                    for (i in start until end) {
                        if (Character.isWhitespace(source[i])) {
                            return ""
                        }
                    }
                }
                return null
            }
        })
        // The input layout must exist before parseProfileData adds chips in front of it. Adding
        // chips enables the save button, which is why it is disabled again only after parsing.
        addEditTextinFlexBoxLayout()
        parseProfileData()
        getUserLocation()
        tvSaveProfile.isEnabled = false

        // The watchers are attached after parseProfileData has filled the fields, so the initial
        // setText calls do not enable saving.
        etFirstName.afterTextChanged { tvSaveProfile.isEnabled = true }
        etLastName.afterTextChanged { tvSaveProfile.isEnabled = true }
        etEmail.afterTextChanged { tvSaveProfile.isEnabled = true }
        etTitle.afterTextChanged { tvSaveProfile.isEnabled = true }
        etWebsite.afterTextChanged { tvSaveProfile.isEnabled = true }
        etDesc.afterTextChanged { tvSaveProfile.isEnabled = true }

        // Lets the trailing icon act the same as tapping the location row.
        ivLocation.setOnClickListener { noLocationSelectedLayout.performClick() }

        btnBack.setOnClickListener { onBackPressed() }

        ivUserPic.setOnClickListener {
            launchGallery()
        }

        // The row works as a toggle that reads the current icon. The close icon means a location
        // is shown, so a tap clears city, state, zipcode and the text and switches back to the
        // arrow. Country is left as it was. With the arrow showing, a tap opens
        // FindLocationActivity under request code 161.
        noLocationSelectedLayout.setOnClickListener {
            tvSaveProfile.isEnabled = true
            locationUpdated = false

            // Drawables loaded from the same resource share a constantState, so comparing them
            // tells which icon is showing.
            if (ivLocation.drawable.constantState == ContextCompat.getDrawable(this@EditProfileActivity,
                    R.drawable.close)?.constantState){
                tvLocation.text = ""
                city = ""
                state = ""
                zipcode = ""
                tvLocation.visibility = View.GONE
                ivLocation.setImageDrawable(resources.getDrawable(R.drawable.forward_arrow))
            } else {
                val intent = Intent(this@EditProfileActivity, FindLocationActivity::class.java)
                startActivityForResult(intent, 161)
            }
        }

        // Disabling first stops a second tap from sending another request. The response handler
        // enables the button again only on failure.
        tvSaveProfile.setOnClickListener {
            tvSaveProfile.isEnabled = false
            Util.hideSoftKeyboard(this, etWebsite)
            updateUserProfile()
        }
    }

    /**
     * Returns the values currently in the form, including unsaved edits, with RESULT_OK. It also
     * asks the feed view model to reload profile data. The title is sent under both "title" and
     * "profile_title".
     */
    override fun onBackPressed() {
        feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
        Util.hideSoftKeyboard(this, etWebsite)

        val intent = Intent()
        intent.putExtra("profilePic", profilePicUrl)
        intent.putExtra("fname", etFirstName.text.trim().toString())
        intent.putExtra("lname", etLastName.text.trim().toString())
        intent.putExtra("title", etTitle.text.trim().toString())
        intent.putExtra("desc", etDesc.text.trim().toString())
        intent.putExtra("state", state.trim().toString())
        intent.putExtra("city", city)
        intent.putExtra("country", country)
        intent.putExtra("zip", zipcode.trim().toString())
        intent.putExtra("website", etWebsite.text.trim().toString())
        intent.putExtra("profile_title", etTitle.text.trim().toString())
        intent.putExtra("tags", tags)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * Collapses a TextView to a line limit and appends a clickable expandText link, or shows the
     * full text when maxLine is negative or the text is short enough. The untouched text is kept
     * in tv.tag on the first call so expand and collapse can restore it. Line positions exist only
     * after layout, so the work runs in a one-shot global layout listener.
     */
    fun makeTextViewResizable(tv: TextView, maxLine: Int, expandText: String, viewMore: Boolean) {

        if (tv.tag == null) {
            tv.tag = tv.text
        }
        val vto = tv.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val obs = tv.viewTreeObserver
                // Removing itself first makes the listener run once. Without that, each setText
                // below would trigger another layout pass and a new truncation.
                obs.removeOnGlobalLayoutListener(this)
                if (maxLine == 0) {
                    val lineEndIndex = tv.layout.getLineEnd(0)
                    val endIndex = lineEndIndex - expandText.length - 4
                    val subString = tv.text.subSequence(0, endIndex).toString()
                    val text = "$subString    $expandText"

                    tv.setText(text)
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    // The truncated text is passed through the HTML parser, so markup in the
                    // profile text is rendered rather than shown literally.
                    val spanned = Html.fromHtml(tv.text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                    tv.setText(
                        addClickablePartTextViewResizable(
                            spanned, tv, maxLine, expandText,
                            viewMore
                        ), TextView.BufferType.SPANNABLE
                    )


                } else if (maxLine > 0 && tv.lineCount >= maxLine) {
                    val lineEndIndex = tv.layout.getLineEnd(maxLine - 1)
                    val endIndex = lineEndIndex - expandText.length - 4
                    val subString = tv.text.subSequence(0, endIndex).toString()
                    val text = "$subString... $expandText"

                    tv.setText(text)
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    val spanned = Html.fromHtml(tv.text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                    tv.setText(
                        addClickablePartTextViewResizable(
                            spanned, tv, maxLine, expandText,
                            viewMore
                        ), TextView.BufferType.SPANNABLE
                    )

                } else {
                    val lineEndIndex = tv.layout.getLineEnd(tv.layout.lineCount - 1)
                    val text = tv.text.subSequence(0, lineEndIndex).toString()
                    tv.setText(text)
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    val spanned = Html.fromHtml(tv.text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                    tv.setText(
                        addClickablePartTextViewResizable(
                            spanned, tv, lineEndIndex, expandText,
                            viewMore
                        ), TextView.BufferType.SPANNABLE
                    )

                }
            }
        })
    }


    /**
     * Finds the first occurrence of the link text and attaches a click span to it. If the text
     * does not contain it, the builder is returned with no span.
     */
    private fun addClickablePartTextViewResizable(
        strSpanned: Spanned, tv: TextView,
        maxLine: Int, spanableText: String, viewMore: Boolean
    ):
            SpannableStringBuilder {
        val str = strSpanned.toString()
        val ssb = SpannableStringBuilder(strSpanned)

        // indexOf finds the first match, so an earlier identical phrase in the text would get the
        // link instead of the appended one.
        if (str.contains(spanableText)) {
            ssb.setSpan(object : CustomSpannable(false) {
                override fun onClick(widget: View) {
                    // viewMore true expands by re-running with maxLine -1 and "See Less".
                    // Otherwise it collapses back to three lines with "See More". Both paths first
                    // restore the full text kept in the tag.
                    if (viewMore) {
                        tv.layoutParams = tv.layoutParams
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        makeTextViewResizable(tv, -1, "See Less", false)
                    } else {
                        tv.layoutParams = tv.layoutParams
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        makeTextViewResizable(tv, 3, "See More", true)
                    }
                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length, 0)

        }
        return ssb
    }


    /**
     * Fills the form from profileData. For the picture it falls back to the stored "user-info"
     * preference. For the location it falls back first to the profile's "location" object and then
     * to the stored preference. Tags are split into chips. Nothing happens when the JSON is empty
     * or cannot be parsed.
     */
    private fun parseProfileData(){
        val profile = Util.convertStringToJson(profileData)

        val sharedPref = getSharedPreferences("user-info", Context.MODE_PRIVATE)

        if (!profile.isNullOrEmpty()) {
            Util.getIntFromJsData(profile, "total_posts", 0)
            Util.getIntFromJsData(profile, "total_followers", 0)
            Util.getIntFromJsData(profile, "total_following", 0)

            Util.getStringFromJsonObject(profile, "_id")
            var profilePic = Util.getStringFromJsonObject(profile, "profile_pic")

            // Names are passed through Util.fromHtml before display, so encoded entities in them
            // appear as plain characters.
            val fname = Util.fromHtml(Util.getStringFromJsonObject(profile, "fname"))
            val lname = Util.fromHtml(Util.getStringFromJsonObject(profile, "lname"))

            val location = Util.getJsonObjectFromJsData(profile, "location")
            val userCity = Util.getStringFromJsonObject(profile, "city")
            val userState = Util.getStringFromJsonObject(profile, "state")
            country = Util.getStringFromJsonObject(profile, "country")
            zipcode = Util.getStringFromJsonObject(profile, "zipcode")
            val email = Util.getStringFromJsonObject(profile, "email")
            locationJson = location.toString()
            val profileTitle = Util.getStringFromJsonObject(profile, "profile_title")
            val shortDesc = Util.getStringFromJsonObject(profile, "short_desc")
            val website = Util.getStringFromJsonObject(profile, "website")
            val tagsStr = Util.getStringFromJsonObject(profile, "tags")

            etFirstName.setText(fname)
            etLastName.setText(lname)
            city = userCity
            etTitle.setText(profileTitle)
            etDesc.setText(shortDesc)
            etWebsite.setText(website)
            etEmail.setText(email)
            state = userState

            // Takes the first character of each name. "John" and "Doe" give "J D", and an empty
            // name contributes nothing to its side of the space.
            val initials = "${fname.take(1)} ${lname.take(1)}"
            tvUserInitials.text = initials.uppercase(Locale.ROOT)

            if (profilePic.isNotEmpty()){
                if (!profilePic.startsWith("https:", true)) {
                    profilePic = "https:${profilePic}"
                }

                profilePicUrl = profilePic

                Picasso.get().load(profilePic).into(ivUserPic)
                ivUserPic.visibility = View.VISIBLE
                tvUserInitials.visibility = View.GONE
            } else {
                // When the stored user info is missing too, both views keep the visibility set by
                // the layout.
                val userInfo = sharedPref.getString("user-info", "")

                if (!userInfo.isNullOrEmpty()){
                    val userInfoObj = Util.convertStringToJson(userInfo)
                    var profilePic2 = Util.getStringFromJsonObject(userInfoObj, "profile_pic")

                    if (profilePic2.isNotEmpty()){
                        if (!profilePic2.startsWith("https:", true)) {
                            profilePic2 = "https:${profilePic2}"
                        }
                        profilePicUrl = profilePic2

                        Picasso.get().load(profilePic2).into(ivUserPic)
                        ivUserPic.visibility = View.VISIBLE
                        tvUserInitials.visibility = View.GONE
                    } else {
                        ivUserPic.visibility = View.GONE
                        tvUserInitials.visibility = View.VISIBLE
                    }

                }

            }

            tvLocation.visibility = View.VISIBLE
            // Trimming spaces and then commas drops the separator when a part is missing. City
            // "Austin" with an empty state gives "Austin, ", which becomes "Austin". An empty city
            // with "TX" gives ", TX", which becomes " TX" and then "TX".
            val loc = "$city, $userState"
            val finalLocation = loc.trim().trim(',')

            tvLocation.setText(finalLocation.trim().toString().trim(','))
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "1${tvLocation.text.toString()}")
            // The close icon marks a filled location and the arrow an empty one. The location row
            // click handler reads this icon to decide whether to clear or to pick.
            if (tvLocation.text.isNotEmpty()){
                ivLocation.setImageDrawable(resources.getDrawable(R.drawable.close))
            } else {
                ivLocation.setImageDrawable(resources.getDrawable(R.drawable.forward_arrow))
            }

            // The profile's top-level fields are empty, so the nested "location" object is tried
            // next. Its city and state replace the fields that are sent on save.
            if (city.isEmpty() && state.isEmpty()){
                val location1 = Util.getJsonObjectFromJsData(profile, "location")
                city = Util.getStringFromJsonObject(location1, "city")
                state = Util.getStringFromJsonObject(location1, "state")
                val loc = "$city, $state"
                tvLocation.text = loc.trim().toString().removePrefix(",").removeSuffix(",")
                Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "2${tvLocation.text.toString()}")
                if (tvLocation.text.isNotEmpty()){
                    ivLocation.setImageDrawable(resources.getDrawable(R.drawable.close))
                } else {
                    ivLocation.setImageDrawable(resources.getDrawable(R.drawable.forward_arrow))
                }

                // This is the last fallback, the stored user info. If it also has no city or
                // state, the location text is hidden.
                if (city.isEmpty() && state.isEmpty()){
                    val userInfo = sharedPref.getString("user-info", "")
                    if (!userInfo.isNullOrEmpty()){

                        val userInfoObj = Util.convertStringToJson(userInfo)
                        city = Util.getStringFromJsonObject(userInfoObj, "city")
                        state = Util.getStringFromJsonObject(userInfoObj, "state")
                        val loc = "$city, $state"
                        tvLocation.text = loc.trim().toString().removePrefix(",").removeSuffix(",")
                        if (tvLocation.text.isNotEmpty()){
                            ivLocation.setImageDrawable(resources.getDrawable(R.drawable.close))
                        } else {
                            ivLocation.setImageDrawable(resources.getDrawable(R.drawable.forward_arrow))
                        }

                        if (city.isEmpty() && state.isEmpty()){
                            tvLocation.visibility = View.GONE
                        }

                    }
                }
            }


            // Email is shown but never editable on this screen, and it is not among the saved
            // parameters.
            etEmail.isEnabled = false

            run {
                val tags = tagsStr.split(",")
                // Chips are added only while the layout holds just the input, so a second call
                // cannot duplicate them.
                if (tagsFlexBoxLayout.childCount == 1) {
                    for (i in tags.indices) {
                        // Empty entries and the literal text "null" are skipped. An empty tags
                        // value splits into one empty entry and adds no chip.
                        if (!tags[i].contentEquals("null") && tags[i].isNotEmpty()) {
                            addChipToFlexboxGroup(tags[i], tagsFlexBoxLayout)
                            // The input is hidden when the entry at index 2 is added. For "a,b,c"
                            // that is the third chip.
                            if (i == 2) {
                                etChipName.visibility = View.GONE
                                etChipName.isEnabled = false
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverse-looks up the last known map centre through the places API. It takes the first
     * returned feature as the current place, shows it in the selected-location row and hides the
     * empty row. The callback replaces locationJson whenever it arrives, even after
     * parseProfileData has set it.
     */
    private fun getUserLocation(){
        val latestLatLon = searchResultViewModel.getLastLocationValues()
        // Longitude comes first. A centre at latitude 30.27, longitude -97.74 gives
        // "-97.74,30.27".
        val lonLat = "${latestLatLon.curCenter.longitude},${latestLatLon.curCenter.latitude}"
        //Get location name from lonLat
        apiController.getPlacesSuggestions(lonLat, "", accessToken, "findCurrentLoc") {
            val responseJs = Util.convertStringToJson(it)

            if (!responseJs.isNullOrEmpty()){
                val featuresArr = Util.getJsonArrayFromJsData(responseJs, "features")

                if (!featuresArr.isNullOrEmpty()) {

                    val feature = featuresArr[0].jsonObject
                    locationJson = feedViewModel.createLocationJsonForNewFeed(feature)
                    this@EditProfileActivity.findViewById<TextView>(R.id.tvSelectedLocation).text =
                        feedViewModel.getNewFeedLocationString()

                    this@EditProfileActivity.findViewById<ConstraintLayout>(R.id.locationSelectedLayout).visibility =
                        View.VISIBLE
                    noLocationSelectedLayout.visibility = View.GONE
                }
            }
        }


    }

    /**
     * Validates the form, builds the location JSON and posts every editable field with cmd
     * "editUserProfile" while the loading overlay is shown. Only an errorCode of 0 counts as
     * success.
     */
    private fun updateUserProfile() {
        val fname = etFirstName.text.trim().toString()
        val lname = etLastName.text.trim().toString()

        // Tags are refreshed from the chips before any check, so they are current even when
        // validation stops the save.
        getAddedChips(tagsFlexBoxLayout)

        if (fname.isEmpty()){
            showAlert("Error", "First name can not be empty.")
            return
        }

        if (lname.isEmpty()){
            showAlert("Error", "Last name can not be empty.")
            return
        }

        val website = etWebsite.text.toString()
        if(website.isNotEmpty()){
            val url = if(!website.startsWith("http")){
                //Add default https scheme prefix to make it valid url
                "https://$website"
            } else {
                website
            }

            // Both checks must pass. URLUtil checks the scheme and Patterns.WEB_URL checks the
            // whole string's shape.
            if (!URLUtil.isValidUrl(url) || !Patterns.WEB_URL.matcher(url).matches()){
                showAlert("Error", "Enter valid Website/Blog.")
                return
            }
        }

        // Without a new pick, the location JSON is rebuilt from the displayed text. "Austin, TX"
        // splits into "Austin" and " TX", giving {"city":"Austin","state":"TX"}, and "Austin"
        // alone gives an empty state.
        if(!locationUpdated){
            if (tvLocation.text.isEmpty()){
                locationJson = "{\"city\":\"${""}\",\"state\":\"${""}\"}"
            } else {
                val loc = tvLocation.text
                val locArr = loc.split(",")

                // Text with more than three comma-separated parts matches no branch and leaves
                // locationJson as it was.
                if (locArr.size == 1){
                    locationJson = "{\"city\":\"${locArr[0]}\",\"state\":\"${""}\"}"
                } else if (locArr.size == 2){
                    locationJson = "{\"city\":\"${locArr[0].trim()}\",\"state\":\"${locArr[1].trim()}\"}"
                } else if (locArr.size == 3){
                    locationJson = "{\"city\":\"${""}\",\"state\":\"${", "+ locArr[2]}\"}"
                }
            }
        }

        loading.visibility = View.VISIBLE
        overlay.visibility = View.VISIBLE

        val keyValueParams = mutableMapOf(
            "cmd" to "editUserProfile",
            "fname" to fname,
            "lname" to lname,
            "zipcode" to zipcode.trim().toString(),
            "city" to city.trim().toString(),
            "state" to state.trim().toString(),
            "profile_title" to etTitle.text.trim().toString(),
            "short_desc" to etDesc.text.trim().toString(),
            "tags" to tags,
            "location" to locationJson,
            "website" to etWebsite.text.toString()
        )

        // An empty or null response becomes an empty object, so errorCode stays -1 and the error
        // branch runs.
        apiController.post("api_v2", keyValueParams, "editProfile"){
            val responseJs = if(it.isNullOrEmpty()){
                JSONObject()
            } else {
                JSONObject(it)
            }

            var errorCode = -1
            try {
                // A missing key or a non-Int value throws, which the catch absorbs, leaving -1.
                errorCode = responseJs.get("errorCode") as Int
            } catch (e: Exception){

            }


            // On success the stored user info is updated and the flag is set for other screens.
            // The save button stays disabled until another edit enables it. The overlay is hidden
            // on both paths.
            if (errorCode == 0) {
                updateUserProfileDataInSharedPref()
                searchResultViewModel.setUpdateProfileDataChangedFlag(true)
                showAlert("Profile Updated", "Profile information updated successfully.")
            } else {
                findViewById<TextView>(R.id.tvSaveProfile).isEnabled = true
                showAlert("Error", responseJs.get("errorMsg").toString())
            }
            loading.visibility = View.GONE
            overlay.visibility = View.GONE
        }
    }

    /**
     * Joins the texts of all children except the last, which is the input layout. Each of those is
     * cast to Chip, so anything else inserted before the input would throw.
     */
    private fun getAddedChips(chipGroup: FlexboxLayout){
        tags = ""

        for (i in 0 until chipGroup.childCount - 1) {
            val chip = chipGroup.getChildAt(i) as Chip

            tags = if (tags.isEmpty()) {
                chip.text.toString()
            } else {
                tags+","+chip.text.toString()
            }
        }
    }

    /**
     * Resets the tag area to hold only the inflated input. It wires the keyboard Done action to
     * add a chip, capping tags at 50 characters and at three chips and rejecting exact duplicates.
     */
    private fun addEditTextinFlexBoxLayout() {
        tagsFlexBoxLayout.removeAllViewsInLayout()
        tagsFlexBoxLayout.removeAllViews()

        val tagInputLayout = LayoutInflater.from(this).inflate(R.layout.edittext_for_flexboxlayout_in_creategroup, null)
        etChipName = tagInputLayout.findViewById(R.id.etChipName)
        etChipName.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        // Returning true consumes the Done action. Any other action returns false so default
        // handling continues.
        etChipName.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // An empty entry also reaches the else branch and gets the length message.
                if (!v.text.isNullOrEmpty() && v.text.length <= 50) {

                    // With no chips yet, there is nothing to compare against, so the else branch
                    // adds the chip without a duplicate check.
                    if(tagsFlexBoxLayout.childCount > 1){
                        // Four children means three chips plus the input, so a fourth tag is
                        // refused.
                        if (tagsFlexBoxLayout.childCount == 4){
                            Toast.makeText(this, "Maximum 3 Tags are allowed.", Toast.LENGTH_LONG).show()
                        } else {
                            var isExists = false
                            for (i in 0 until tagsFlexBoxLayout.childCount - 1) {
                                val chip = tagsFlexBoxLayout.getChildAt(i) as Chip
                                val name = chip.text.toString()
                                // The comparison is exact and case-sensitive, so "Art" and "art"
                                // count as different tags.
                                if (name.contentEquals(v.text)) {
                                    isExists = true
                                    Toast.makeText(this, "This tag is already in list. please use another.", Toast.LENGTH_LONG).show()
                                }
                            }

                            if (!isExists) {
                                addChipToFlexboxGroup(v.text.toString(), tagsFlexBoxLayout)
                                // Reaching four children after the add hides the input until a
                                // chip is removed.
                                if (tagsFlexBoxLayout.childCount == 4){
                                    etChipName.visibility = View.GONE
                                    etChipName.isEnabled = false
                                }
                                etChipName.setText("")
                                etChipName.hint = resources.getString(R.string.str_hint_add_tags)
                            }
                        }
                    } else {
                        addChipToFlexboxGroup(v.text.toString(), tagsFlexBoxLayout)
                        etChipName.setText("")
                        etChipName.hint = resources.getString(R.string.str_hint_add_tags)
                    }
                } else {
                    Toast.makeText(this, "Maximum tag length should be less then 50 Characters.", Toast.LENGTH_LONG).show()
                }
                true
            } else {
                false
            }
        }

        tagsFlexBoxLayout.addView(tagInputLayout)
    }

    /**
     * Builds a closable chip and inserts it just before the input, keeping the input the last
     * child. Adding or removing a chip enables saving.
     */
    private fun addChipToFlexboxGroup(title: String, chipGroup: FlexboxLayout) {
        findViewById<TextView>(R.id.tvSaveProfile).isEnabled = true
        val chip = Chip(this)
        chip.text = title
        chip.setTextColor(ContextCompat.getColorStateList(this, R.color.farwideTextColorDark))
        chip.setCloseIconVisible(true)
        chip.isClickable = true
        chip.isCheckable = false
        chip.setTextSize(12f)
        chip.setHeight(17)
        chip.setChipBackgroundColor(
            ContextCompat.getColorStateList(this,
            R.color.chipsBackgroundColor))
        chip.setChipCornerRadius(14F)
        chip.setCloseIcon(ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24))
        // Index childCount - 1 places the chip before the input layout, which getAddedChips and
        // the count checks depend on.
        chipGroup.addView(chip, chipGroup.childCount - 1)

        val filter =
            PorterDuffColorFilter(resources.getColor(R.color.farwideTextColorDark), PorterDuff.Mode.SRC_ATOP)
        chip.closeIcon?.setColorFilter(filter)
        // Removing a chip shows the input again once fewer than three chips remain. The tags field
        // is not changed until getAddedChips runs.
        chip.setOnCloseIconClickListener {
            findViewById<TextView>(R.id.tvSaveProfile).isEnabled = true
            chipGroup.removeView(chip)
            if (tagsFlexBoxLayout.childCount < 4){
                etChipName.visibility = View.VISIBLE
                etChipName.isEnabled = true
            }
        }
    }

    private fun showAlert(strTitle: String, strMessage: String){
        // Network callbacks can arrive after the activity has closed, and a finished activity's
        // window cannot host a dialog, so nothing is shown then.
        if (!isFinishing && !isDestroyed){
            val dialogBuilder = AlertDialog.Builder(this)

            dialogBuilder.setTitle(strTitle)
            dialogBuilder.setMessage(strMessage)
            dialogBuilder.setCancelable(true)

            dialogBuilder.setNeutralButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }

            val alert = dialogBuilder.create()
            alert.setOnShowListener { }
            alert.show()
        }
    }

    /**
     * Merges the form values into the JSON stored under "user-info" and writes it back. If nothing
     * is stored yet, nothing is written. It runs after a successful save and after a picture
     * upload, so an upload also stores the unsaved form values.
     */
    private fun updateUserProfileDataInSharedPref(){
        val sharedPref = getSharedPreferences("user-info", Context.MODE_PRIVATE)
        val userInfo = sharedPref.getString("user-info", "")

        if (!userInfo.isNullOrEmpty()){
            val userInfoJs = JSONObject(userInfo)
            userInfoJs.put("fname", etFirstName.text.toString())
            userInfoJs.put("lname", etLastName.text.toString())
            userInfoJs.put("zipcode", zipcode.trim().toString())
            userInfoJs.put("city", city.trim().toString())
            userInfoJs.put("state", state.trim().toString())
            // "location" is stored as the display text, such as "Austin, TX", not as the location
            // JSON sent to the backend.
            userInfoJs.put("location", tvLocation.text.trim().toString())
            userInfoJs.put("website", etWebsite.text.trim().toString())
            userInfoJs.put("profile_pic", profilePicUrl)
            userInfoJs.put("profile_title", etTitle.text.trim().toString())
            userInfoJs.put("short_desc", etDesc.text.trim().toString())

            // If tags were never collected during this session, they are read from the chips now
            // so the stored value is not blanked.
            if (tags.isEmpty()) {
                getAddedChips(tagsFlexBoxLayout)
            }
            userInfoJs.put("tags", tags)
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaa", userInfoJs.toString())
            Util.addStringToSharedPref(this, "user-info", userInfoJs.toString())
        }
    }

    /**
     * Fills the form from the stored user info instead of profileData, using the same
     * city-and-state trimming for the location text.
     */
    private fun fetchUserProfileDataFromSharedPref(){

        val sharedPref = getSharedPreferences("user-info", Context.MODE_PRIVATE)
        val userInfo = sharedPref.getString("user-info", "")

        if (!userInfo.isNullOrEmpty()){

            val userInfoJs = Util.convertStringToJson(userInfo)

            if (!userInfoJs.isNullOrEmpty()){
                val userFname = Util.fromHtml(Util.getStringFromJsonObject(userInfoJs, "fname"))
                val userLname = Util.fromHtml(Util.getStringFromJsonObject(userInfoJs, "lname"))

                etFirstName.setText(userFname)
                etLastName.setText(userLname)
                etTitle.setText(Util.getStringFromJsonObject(userInfoJs, "profile_title"))
                etDesc.setText(Util.getStringFromJsonObject(userInfoJs, "short_desc"))
                state = Util.getStringFromJsonObject(userInfoJs, "state")
                zipcode = Util.getStringFromJsonObject(userInfoJs, "zipcode")
                etEmail.setText(Util.getStringFromJsonObject(userInfoJs, "email"))
                var profilePic = Util.getStringFromJsonObject(userInfoJs, "profile_pic")

                Util.getStringFromJsonObject(userInfoJs, "tags")

                tvLocation.setText("${Util.getStringFromJsonObject(userInfoJs, "city")}, ${Util.getStringFromJsonObject(userInfoJs, "state")}".trim().toString().removePrefix(",").removeSuffix(","))
                Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "4")
                if (tvLocation.text.isNotEmpty()){
                    ivLocation.setImageDrawable(resources.getDrawable(R.drawable.close))
                } else {
                    ivLocation.setImageDrawable(resources.getDrawable(R.drawable.forward_arrow))
                }

                zipcode = Util.getStringFromJsonObject(userInfoJs, "zipcode")
                etEmail.setText(Util.getStringFromJsonObject(userInfoJs, "email"))

                etEmail.isEnabled = false

                if(profilePic.isNotEmpty() && !profilePic.startsWith("https:", true)){
                    profilePic = "https:${profilePic}"
                }

                profilePicUrl = profilePic

                if (profilePic.isEmpty()) {
                    // Indexing the first character needs both names to be non-empty. An empty name
                    // throws here.
                    val initials = "${userFname[0]} ${userLname[0]}"
                    tvUserInitials.text = initials.uppercase(Locale.ROOT)
                    tvUserInitials.visibility = View.VISIBLE
                    ivUserPic.visibility = View.GONE
                } else {
                    ivUserPic.visibility = View.VISIBLE
                    loadUserProfilePic(profilePic, ivUserPic, tvUserInitials)
                    tvUserInitials.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Shows the picture view at once, and the listener switches back to initials if Glide fails.
     * Returning false from both callbacks lets Glide go on to set the drawable or the error state
     * itself.
     */
    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitials: TextView){
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE

        GlideApp.with(this)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?,
                    target: Target<Drawable>?, isFirstResource: Boolean
                ): Boolean {
                    // Fall back to the initials when the picture can't be loaded
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?, model: Any?, target: Target<Drawable>?,
                    dataSource: DataSource?, isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility = View.VISIBLE
                    tvUserInitials.visibility = View.GONE
                    return false
                }
            })
            .into(ivUserPic)
    }

    /**
     * Opens the system picker for any image type. The chosen item comes back in onActivityResult
     * under Util.IMAGE_PICK_CODE.
     */
    private fun launchGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, Util.IMAGE_PICK_CODE)
    }

    /**
     * Converts the picked image to JPEG bytes and uploads them with cmd "uploadImage" and a fixed
     * size specification. On success it keeps the returned path as the picture URL. A read failure
     * only hides the overlay, with no message.
     */
    private fun uploadProfilePic(imageUri: Uri){

        try {
            createImageData(imageUri)
        } catch (e: IOException) {
            overlay.visibility = View.GONE
            loading.visibility = View.GONE
            return
        }

        val imageDataBytes = imageData
        if(imageDataBytes != null) {

            val keyValueParams = mutableMapOf(
                "cmd" to "uploadImage",
                "params" to "{\"0\":[\"main\",\"400\",\"400\",\"90\"]}"
            )

            apiController.uploadImage("api", keyValueParams, imageDataBytes, "profilePicUpload"){

                val responseJs = Util.convertStringToJson(it)

                val errorCode = Util.getIntFromJsData(responseJs, "errorCode", -1)

                if (errorCode == 0){
                    // The URL is read from the nested path data.main and arrives without a scheme,
                    // so "https:" is prefixed before it is stored.
                    val data = Util.getStringFromJsData(responseJs, arrayListOf("data", "main"), "")

                    if (data.isNotEmpty()){
                        profilePicUrl = "https:$data"
                        updateUserProfileDataInSharedPref()
                    }
                } else {
                    // A missing error message falls back to "Unexpected Error" so the dialog is
                    // never empty.
                    var errMsg = Util.getStringFromJsonObject(responseJs, "errorMsg")

                    if (errMsg.isEmpty()){
                        errMsg = "Unexpected Error"
                    }
                    showAlert("Error", errMsg)
                }

                overlay.visibility = View.GONE
                loading.visibility = View.GONE
            }
        }
    }

    /**
     * Decodes the picked image and re-encodes it as JPEG at quality 93 into imageData. IOException
     * from the content resolver propagates to the caller.
     */
    @Throws(IOException::class)
    private fun createImageData(uri: Uri) {

        imageData = null

        var bitmap: Bitmap?  = if (Build.VERSION.SDK_INT >= 29) {
            // To handle deprecation use
            val source = ImageDecoder.createSource(this.contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        } else {
            // Use older version
            MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
        }

        if (bitmap != null) {
            // Only the pre-29 path goes through Util.rotateImageIfRequired. Bitmaps from
            // ImageDecoder are used as decoded.
            if (Build.VERSION.SDK_INT < 29) {
                bitmap = Util.rotateImageIfRequired(this, bitmap, uri)
            }

            val stream = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 93, stream)
            val bytes = stream.toByteArray()
            imageData = bytes
        }
    }

    /**
     * Member extension that forwards only the final text of each change. It fires for programmatic
     * setText as well as typing, which is why onCreate attaches it after the form is filled.
     */
    fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged.invoke(editable.toString())
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // IMAGE_PICK_CODE is the gallery pick from launchGallery, and 161 is FindLocationActivity.
        if (resultCode == RESULT_OK && requestCode == Util.IMAGE_PICK_CODE){
            // A cancelled pick or empty data changes nothing.
            val imageUri = data?.data
            if(imageUri != null) {
                // The picked image is shown before the upload finishes, and the overlay stays up
                // until the upload callback or a read failure hides it.
                ivUserPic.setImageURI(imageUri)
                tvUserInitials.visibility = View.GONE
                findViewById<TextView>(R.id.tvSaveProfile).isEnabled = true
                loading.visibility = View.VISIBLE
                overlay.visibility = View.VISIBLE

                uploadProfilePic(imageUri)
            }
        } else if (requestCode == 161) {
            if (resultCode == RESULT_OK) {
                // Set on any OK result, even if no extras follow, so the next save uses
                // locationJson rather than the text.
                locationUpdated = true
                val location = data?.getStringExtra("LOCATION")

                if (!location.isNullOrEmpty()) {
                    tvLocation.text = location
                    Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "5")
                    if (tvLocation.text.isNotEmpty()){
                        ivLocation.setImageDrawable(resources.getDrawable(R.drawable.close))
                    } else {
                        ivLocation.setImageDrawable(resources.getDrawable(R.drawable.forward_arrow))
                    }
                    findViewById<TextView>(R.id.tvSaveProfile).isEnabled = true
                    tvLocation.visibility = View.VISIBLE
                }

                val locationJs = data?.getStringExtra("LOCATION_JS")
                if (!locationJs.isNullOrEmpty()) {

                    val locationJsObj = Util.convertStringToJson(locationJs)
                    // The picked location is normalized through the feed view model. City, state
                    // and zipcode are then read from that result. Country is not changed.
                    locationJson = feedViewModel.createLocationJsonForNewFeed(locationJsObj)

                    val locationObj = Util.convertStringToJson(locationJson)

                    city = Util.getStringFromJsData(locationObj, arrayListOf("city"), "")
                    state = Util.getStringFromJsData(locationObj, arrayListOf("state"), "")
                    zipcode = Util.getStringFromJsData(locationObj, arrayListOf("zipcode"), "")
                }
            }
        }
        // Called for every result, so request codes handled elsewhere still reach the base class.
        super.onActivityResult(requestCode, resultCode, data)
    }

}
