/*
 * Builds a feed post from the user's chosen photos and videos, an optional area card, a location,
 * a caption and a privacy choice, and uploads it. Media sit in feedPhtosVideosList behind a
 * ViewPager2 slider. On Share they become parallel byte and type arrays: images are encoded at
 * once, videos are trimmed with FFmpeg in the background, and a countdown sends the create request
 * when the last item finishes. Activity-scoped view models supply the profile, a linked card and
 * an optional group, and closeAddNewPostScreen refreshes them and clears all draft state. Views
 * are bound in onViewCreated before any handler can run.
 */
package com.garverel.farwide.screens.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.aminography.redirectglide.GlideApp
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.messaging.FirebaseMessaging
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.CameraActivity
import com.garverel.farwide.screens.activities.FindLocationActivity
import com.garverel.farwide.screens.activities.GalleryPhotoVideoInfo
import com.garverel.farwide.screens.activities.PhotoFilterActivity
import com.garverel.farwide.screens.activities.PhotoVideoPickerActivity
import com.garverel.farwide.screens.adapters.CustomDropDownAdapter
import com.garverel.farwide.screens.adapters.FeedImageSliderAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * All draft-post state lives in plain fields of this fragment instead of the view models, so
 * closeAddNewPostScreen has to reset it field by field.
 */
class AddNewPostFragment : Fragment() {
    lateinit var groupNameHeaderLayout: ConstraintLayout
    private lateinit var tvCancel: TextView
    private lateinit var tvShare: TextView
    private lateinit var associateNewAreaCardLayout: ConstraintLayout
    private lateinit var addNewPostLayout: RelativeLayout
    private lateinit var postFromGalleryLayout: ConstraintLayout
    private lateinit var postFromCameraLayout: ConstraintLayout
    private lateinit var postPhotoContainerLayout: FrameLayout
    private lateinit var feedImagesViewPager: ViewPager2
    private lateinit var indicatorTabLayout: TabLayout
    private lateinit var ivRemoveAreaCard: ImageView
    private lateinit var areaCardAddedLayout: ConstraintLayout
    private lateinit var tvState: TextView
    private lateinit var tvHeading: TextView
    private lateinit var tvSubHeading: TextView
    private lateinit var ivOverlayIcon: ImageView
    private lateinit var tvSelectedLocation: TextView
    private lateinit var tvAddLocation: TextView
    private lateinit var    postTypeSpinner: Spinner
    lateinit var progressBar: FrameLayout
    /**
     * Shown over the form while a share is being prepared or sent. It is hidden again when the
     * server answers, a conversion fails, or the post-type sheet is cancelled.
     */
    lateinit var overlayView: View
    private lateinit var etPostDescription: EditText
    private lateinit var addNewPostContentLayout: ConstraintLayout
    private lateinit var locationInfoLayout: ConstraintLayout
    lateinit var tvGroupNameTitle: TextView
    private lateinit var tvUserInitials: TextView
    private lateinit var ivUserPic: ImageView
    lateinit var ivLoader: ImageView
    /**
     * Loaded in onViewCreated. mTextWatcher switches to the italic face while the caption is empty
     * and to the normal face once it has text.
     */
    private var typeFaceNormal: Typeface? = null
    private var typeFaceItalic: Typeface? = null
    private lateinit var ivLocation: ImageView
    /**
     * Mirrors the view model's hide-bottom-nav flag. When it is true, closing this screen makes
     * the feeds bottom navigation visible again and resets the flag to false.
     */
    var navigatedFromChooseAGroup = false
    /**
     * Labels for the privacy spinner. sendCreateFeedRequestToServer derives post_privacy from the
     * visible text of the selected row, so renaming these labels changes what is sent.
     */
    private  val postTypeOptions = arrayOf("Public Post", "Private Post")
    /**
     * Set from the group JSON in checkScreenType and again during upload. closeAddNewPostScreen
     * uses it to refresh that group's info and feed.
     */
    var groupId: String = ""
    private lateinit var feedViewModel: FeedViewModel
    /**
     * The draft's media in display order. The slider adapter reads this same list, so every change
     * here is followed by notifyDataSetChanged. Its size is also checked against
     * Util.MAX_FILES_ALLOWED_TO_UPLOAD before the camera or picker is launched.
     */
    private val feedPhtosVideosList = ArrayList<GalleryPhotoVideoInfo>()
    private lateinit var searchResultViewModel: SearchResultViewModel
    /**
     * Upload payload kept in step with filesToUploadTypeInfo: slot i holds the bytes and the same
     * slot in the other list holds the media type constant. initPhotoVideoUploadProcess sizes both
     * lists to the media list, and thumbnails are appended after the media slots.
     */
    private var photoVideoDataArray: ArrayList<ByteArray> = ArrayList<ByteArray>()
    private var filesToUploadTypeInfo: ArrayList<Int> = ArrayList<Int>()
    /**
     * Thumbnail bytes collected by createImageData and executeCompressVideoCommand. It is also
     * passed to the upload call alongside the combined payload.
     */
    private var videoThumbsDataArray: ArrayList<ByteArray> = ArrayList<ByteArray>()
    /**
     * uid of the linked area card. An empty value means no card is linked, and sharePost then asks
     * for a post type before uploading.
     */
    private var associatedCardUid: String = ""
    /**
     * associatedAreaInfoJson, associatedActivityType and locationJson are sent as they are, as
     * area_info, activity_type and location. Each holds an empty string when unset.
     */
    private var associatedAreaInfoJson: String = ""
    private var associatedActivityType: String = ""
    private var locationJson: String = ""
    /**
     * Region code used to build messaging topic names. Both populateAssociatedAreaCard and
     * getUserLocation write it, so whichever sets it last wins.
     */
    var stateCode: String =""
    /**
     * Read from string resources in onViewCreated and passed to the places lookup in
     * getUserLocation.
     */
    private var accessToken = ""
    /**
     * Created only in handleBackPressed. closeAddNewPostScreen wraps remove() in a try because the
     * property is still uninitialized if handleBackPressed never ran.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * -1 means no edit is pending. An edit result is applied only while this index still falls
     * inside the current list.
     */
    private var imageForEditIndex = -1
    /**
     * Raw JSON of the group being posted to, or empty for a normal post. Whether it is empty
     * decides the group branch in the upload, success and close paths. It is cleared when a group
     * post succeeds or the screen closes.
     */
    var groupJsonObjectString: String = ""
    /**
     * Thumbnails of processed videos, keyed by media index. FFmpeg callbacks fill it in any order,
     * and addByteDataForUpload reads it through toSortedMap so the appended order is stable.
     */
    private var videoThumbsDataMap: MutableMap<Int, ByteArray> = mutableMapOf()
    /**
     * Counts the media items still being converted; the conversion that brings it to zero or below
     * sends the create request. Example: items [image, video, image] start at 3, the two
     * synchronous images bring it to 1, and the video's FFmpeg callback brings it to 0 and sends.
     */
    private var filesToBeProcessedCount = 0
    /**
     * Each fragment instance builds its own controller. Requests go out tagged "CreateFeed", and
     * both Cancel and back cancel by that tag.
     */
    private val service= BackendApiHandler()
    private val apiController: BackendAPIController=BackendAPIController(service)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_new_post, container, false)
    }

    @SuppressLint("ClickableViewAccessibility", "WrongConstant")
    override fun onViewCreated(view: View,savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both view models are scoped to the activity, so this screen shares their instances and
        // data with the feed screens. They must be assigned before checkScreenType and the
        // observers below use them.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(
            SearchResultViewModel::class.java)
        feedViewModel = ViewModelProvider(requireActivity()).get(
            FeedViewModel::class.java)
        accessToken=getResources().getString(R.string.mapbox_access_token)
        tvCancel = view.findViewById(R.id.tvCancel)
        tvShare = view.findViewById(R.id.tvShare)
        associateNewAreaCardLayout = view.findViewById(R.id.associateNewAreaCardLayout)
        postTypeSpinner = view.findViewById(R.id.postTypeSpinner)
        progressBar = view.findViewById(R.id.progressBar)
        addNewPostLayout = view.findViewById(R.id.addNewPostLayout)
        overlayView=view.findViewById(R.id.overlayView)
        locationInfoLayout = view.findViewById(R.id.locationInfoLayout)
        groupNameHeaderLayout = view.findViewById(R.id.groupNameHeaderLayout)
        postFromGalleryLayout = view.findViewById(R.id.postFromGalleryLayout)
        tvGroupNameTitle = view.findViewById(R.id.tvGroupNameTitle)
        postFromCameraLayout = view.findViewById(R.id.postFromCameraLayout)
        feedImagesViewPager = view.findViewById(R.id.feedImagesViewPager)
        postPhotoContainerLayout = view.findViewById(R.id.postPhotoContainerLayout)
        indicatorTabLayout = view.findViewById(R.id.indicatorTabLayout)
        tvSelectedLocation = view.findViewById(R.id.tvSelectedLocation)
        tvAddLocation = view.findViewById(R.id.tvAddLocation)
        ivRemoveAreaCard = view.findViewById(R.id.ivRemoveAreaCard)
        areaCardAddedLayout = view.findViewById(R.id.areaCardAddedLayout)
        tvHeading = view.findViewById(R.id.tvHeading)
        tvState = view.findViewById(R.id.tvState)
        tvHeading = view.findViewById(R.id.tvHeading)
        tvSubHeading = view.findViewById(R.id.tvSubHeading)
        ivOverlayIcon = view.findViewById(R.id.ivOverlayType)
        etPostDescription = view.findViewById(R.id.etPostDescription)
        addNewPostContentLayout = view.findViewById(R.id.addNewPostContentLayout)
        tvUserInitials = view.findViewById(R.id.tvUserInitials)
        ivUserPic = view.findViewById(R.id.ivUserPic)
        ivLoader = view.findViewById(R.id.ivLoader)
        ivLocation = view.findViewById(R.id.ivLocation)
        val relativeLayout = view.findViewById<RelativeLayout>(R.id.addNewPostLayout)
        feedImagesViewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // Share starts disabled and greyed. onActivityResult enables it once media has been added.
        tvShare.isEnabled = false
        setButtonColor(false)
        // The adapter receives the colour resource for the row text. Selection 0 is "Public Post".
        postTypeSpinner.adapter = CustomDropDownAdapter(requireContext(),
            postTypeOptions, R.color.farwideColorGrey)
        postTypeSpinner.setSelection(0)
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)
        typeFaceNormal = ResourcesCompat.getFont(requireContext(), R.font.opensans_regular)
        typeFaceItalic = ResourcesCompat.getFont(requireContext(), R.font.opensans_italic)
        // Must run after feedViewModel is assigned, because it installs the observer that switches
        // between group mode and public/private mode.
        checkScreenType()
        // The slider receives the shared list plus two callbacks keyed by position: one removes
        // that item and one opens the photo filter for it.
        val feedImageAdapter = FeedImageSliderAdapter(
            requireContext(),
            feedPhtosVideosList,
            {
                    index ->
                try {
                    // An out-of-range index throws here, the empty catch swallows it, and the list
                    // stays unchanged.
                    feedPhtosVideosList.removeAt(index)
                    feedImagesViewPager.adapter?.notifyDataSetChanged()
                    // An empty list hides the slider and disables sharing, which restores the
                    // screen's initial state.
                    if (feedPhtosVideosList.isEmpty()) {
                        postPhotoContainerLayout.visibility = View.GONE
                        tvShare.isEnabled = false
                        setButtonColor(false)
                    }
                } catch (ex: Exception) {
                }
            },
            {
                    index ->
                val intent= Intent (requireContext(), PhotoFilterActivity::class.java)
                // The filter activity receives the item's URI as a string along with its position.
                // The edited result comes back in onActivityResult under
                // Util._EDIT_PHOTO_FOR_FEED_CODE_.
                intent.putExtra("picUri", feedPhtosVideosList.get(index).uri.toString())
                intent.putExtra("picPos", index)
                imageForEditIndex=index
                // imageForEditIndex records which item the edited photo's result belongs to.
                startActivityForResult(intent, Util._EDIT_PHOTO_FOR_FEED_CODE_)
            }
        )
        feedImagesViewPager.adapter = feedImageAdapter
        addNewPostContentLayout.setOnClickListener{
            etPostDescription.clearFocus()
            hideSoftKeyboard(etPostDescription)
        }
        ivLocation.setOnClickListener{
            // The icon doubles as state. If it shows the close drawable, a location is set and a
            // tap clears it; otherwise a tap opens location search. Comparing constantState
            // matches the same drawable resource even though getDrawable returns a new object.
            val isSameImage = ivLocation.drawable.constantState == ContextCompat.getDrawable(requireContext(), R.drawable.close)?.constantState
              if (isSameImage) {
                tvSelectedLocation.setText("")
                locationJson = ""
                tvSelectedLocation.visibility = View.GONE
                tvAddLocation.visibility = View.VISIBLE
                ivLocation.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.forward_arrow,
                        null
                    )
                  )
              } else{
                val intent = Intent(requireContext(), FindLocationActivity::class.java)
                startActivityForResult(intent, Util._PICK_LOCATION_FOR_FEED_CODE_)
              }
        }
        // Unlinks the area card. associatedActivityType and stateCode keep their current values.
        ivRemoveAreaCard.setOnClickListener{
            areaCardAddedLayout.visibility = View.GONE
            associateNewAreaCardLayout.visibility = View.VISIBLE
            associatedCardUid = ""
            associatedAreaInfoJson = ""
        }
        // The mediator creates one indicator tab per slider page. The empty lambda leaves the tabs
        // without text.
        TabLayoutMediator(indicatorTabLayout, feedImagesViewPager) { _, _ -> }.attach()
        if (feedPhtosVideosList.isEmpty()) {
            postPhotoContainerLayout.visibility = View.GONE
        }
        // Setup runs only while the view model's flag is true, and the flag is then cleared, so a
        // later re-observation does not repeat the profile load, the back handler registration or
        // the location lookup.
        feedViewModel.getInitAddNewPostFlag().observe(viewLifecycleOwner ) { isSameData ->
            if (isSameData) {
                val profileData = feedViewModel.getUserFeedProfileData().value
                if (profileData != null && profileData.isNotEmpty()) {
                    // Profile fields come from data.user_info. The names are HTML-decoded before
                    // they are turned into the initials shown when the picture fails to load.
                    val dataObject = Util.getJsonObjectFromJsData(profileData, arrayListOf("data","user_info"))
                    val imageUrl = "https://search.app.example/profilePic?mseq="+Util.getStringFromJsonObject(dataObject, "_id")
                    val userFirstName = Util.fromHtml(Util.getStringFromJsonObject(dataObject, "fname"))
                    val userLastName = Util.fromHtml(Util.getStringFromJsonObject(dataObject, "lname"))
                    tvUserInitials.text =
                        Util.getUserShortNameForProfilePicView(userFirstName, userLastName)
                    // The initials start hidden and loadUserProfilePic shows them only on failure.
                    // The URL is a fixed prefix plus the id, so it is never empty and the load is
                    // always attempted.
                    tvUserInitials.visibility = View.GONE
                    if (imageUrl.isNotEmpty()) {
                        loadUserProfilePic(imageUrl, ivUserPic , tvUserInitials)
                    }
                }
                feedViewModel.setInitAddNewPostFlag(false)
                handleBackPressed()
                getUserLocation()
            }
        }
        // A non-empty card JSON from the area search clears the activity type and fills the card
        // view. The card's own sub_type drives the topic subscriptions inside
        // populateAssociatedAreaCard.
        feedViewModel.getAssociatedAreaCardJsForNewFeed().observe(viewLifecycleOwner) {
            if (it.isNotEmpty()) {
                associatedActivityType = ""
                populateAssociatedAreaCard(it)
            }
        }
        feedViewModel.getInitHideBottomNav().observe(viewLifecycleOwner) {
            navigatedFromChooseAGroup = it
        }
        locationInfoLayout.setOnClickListener {
            etPostDescription.clearFocus()
            val intent = Intent(requireContext(), FindLocationActivity::class.java)
            startActivityForResult(intent, Util._PICK_LOCATION_FOR_FEED_CODE_)
        }
        // Cancels the pending request tagged CreateFeed, then resets and closes the screen.
        tvCancel.setOnClickListener{
            apiController.cancelRequest("CreateFeed")
            closeAddNewPostScreen()
        }
        // The button is disabled while the camera is open so it cannot be launched twice.
        // onActivityResult re-enables both pick buttons whatever the result code.
        postFromCameraLayout.setOnClickListener{
            if (feedPhtosVideosList.size < Util.MAX_FILES_ALLOWED_TO_UPLOAD) {
                postFromCameraLayout.isEnabled= false
                val intent = Intent(requireContext(), CameraActivity::class.java)
                startActivityForResult(intent, Util._PICK_PHOTO_FOR_FEED_CODE_)
        } else {
                Toast.makeText(requireActivity(), getString(R.string.str_max_upload), Toast.LENGTH_SHORT).show()
            }
        }
        postFromGalleryLayout.setOnClickListener{
            if (feedPhtosVideosList.size < Util.MAX_FILES_ALLOWED_TO_UPLOAD) {
                postFromGalleryLayout.isEnabled= false
                val intent = Intent(requireContext(), PhotoVideoPickerActivity::class.java)
                // Sends the multi-select flags and the current item count. Camera and picker
                // results are both read from Util.getSelectedPhotoVideosList in onActivityResult,
                // not from the returned intent.
                intent.putExtra("isMultiSelectionEnabled", true)
                intent.putExtra("selectPhotosForFeed", true)
                intent.putExtra("currentlySelectedPhotosCount", feedPhtosVideosList.size)
                startActivityForResult(intent, Util._PICK_PHOTO_FOR_FEED_CODE_)
            } else {
                Toast.makeText(requireActivity(), getString(R.string.str_max_upload), Toast.LENGTH_SHORT).show()
            }
        }
        associateNewAreaCardLayout.setOnClickListener(SearchAreaSheetClickListener)
        // Share disables itself and shows the overlay immediately so a second tap cannot start a
        // second upload. The failure, empty-content and cancel paths below turn it back on.
        tvShare.setOnClickListener{
            Timber.e("Share post Clicked")
            tvShare.isEnabled = false
            overlayView.visibility = View.VISIBLE
            setButtonColor(false)
            sharePost()
        }
        // The watcher only changes the font. Whether Share is enabled depends on media alone,
        // never on the caption.
        etPostDescription.addTextChangedListener(mTextWatcher)
    }
    /**
     * Observes the group JSON in the view model. A non-empty value means posting into a group: the
     * header shows the HTML-decoded name, groupId and groupJsonObjectString are filled, and the
     * privacy spinner is hidden. An empty value brings the spinner back and hides the header.
     * Example: {"_id":"g1","name":"A &amp; B"} shows "A & B" and sets groupId to g1.
     */
    private fun checkScreenType(){
        feedViewModel.isAddPostForGroup.observe(viewLifecycleOwner) {
            if (it.length > 0) {
                groupNameHeaderLayout.visibility = View.VISIBLE
                val jsonObject = Util.convertStringToJson(it)
                val grpName = Util.fromHtml(Util.getStringFromJsData(jsonObject, arrayListOf("name"), ""))
                tvGroupNameTitle.text = grpName
                groupJsonObjectString = it
                groupId = Util.getStringFromJsData(jsonObject, arrayListOf("_id"), "")
                postTypeSpinner.visibility = View.GONE
            } else {
                groupNameHeaderLayout.visibility = View.GONE
                postTypeSpinner.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Registered with viewLifecycleOwner, so the dispatcher drops it when the view is destroyed.
     * While it is active it takes back presses from the activity and handles them exactly like
     * Cancel.
     */
    private fun handleBackPressed(){
        backPressedCallback = object: OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                apiController.cancelRequest("CreateFeed")
                closeAddNewPostScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }
    /**
     * Opens a system chooser for images and videos with multiple selection allowed, using request
     * code 1.
     */
    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1)
    }
    /**
     * Shows the picture view first and lets the listener switch to the initials on failure. Both
     * listener methods return false, so Glide still applies its own handling to the target,
     * including setting the image on success.
     */
    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitials: TextView) {
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        GlideApp.with(requireContext()).load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?,
                                          isFirstResource: Boolean): Boolean {
                    // fall back to the initials when the picture can't be loaded
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?,
                                             dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }
            })
            .into(ivUserPic)
    }

    /**
     * Changes only the text colour. Callers set isEnabled themselves and keep the two in step.
     */
    private fun setButtonColor(flagEnable: Boolean){
        if(flagEnable){
            tvShare.setTextColor( ContextCompat.getColor(requireContext(), R.color.FarwideDarkGrey))
        }else{
            tvShare.setTextColor( ContextCompat.getColor(requireContext(), R.color.farwideColorGrey))
        }
    }
    /**
     * requestFocus must succeed before the keyboard is hidden; if the view cannot take focus, the
     * keyboard stays as it is. As a result, the background tap that clears focus puts focus back
     * on the caption just before hiding the keyboard.
     */
    private fun hideSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
    /**
     * Entry point for Share. With no media it shows an error and restores the button, so a caption
     * alone is never posted. Without a linked card the user first picks a post type in a bottom
     * sheet; with a card, upload starts directly with the current activity type.
     */
    private fun sharePost() {
        if (feedPhtosVideosList.isEmpty()) {
            showAlertDialog("Error", "Please provide content to share.", false)
            tvShare.isEnabled = true
            overlayView.visibility = View.GONE
            setButtonColor(true)
            return
        }
        if (associatedCardUid.isEmpty()) {
            showPostTypeOptionsBottomSheetDialog()
        } else {
            initPhotoVideoUploadProcess()
        }
    }
    /**
     * Reads the EXIF orientation tag from the image stream and returns a rotated copy for 90, 180
     * and 270 degrees. Any other value, a missing tag, or a null stream returns the bitmap
     * unchanged.
     */
    private fun rotateImageIfRequired(context: Context, img: Bitmap, selectedImage: Uri): Bitmap {
        var img = img
        val input = context.contentResolver.openInputStream(selectedImage)
        if (input != null) {
            val ei = ExifInterface(input)
            val orientation: Int = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)
            img = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(img, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(img, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(img, 270f)
                else -> img
            }
        }
        return img
    }
    /**
     * createBitmap with a rotation matrix returns a new bitmap sized to the rotated bounds. For 90
     * or 270 degrees the width and height swap, so 4000x3000 becomes 3000x4000.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }
    /**
     * Called just before sending. Example: items [image, video, image] with a thumbnail for index
     * 1 end up as four payload entries with types [IMAGE, VIDEO, IMAGE, THUMBNAIL]. The map key is
     * not sent, only the thumbnail's position among the thumbnails.
     */
    private fun addByteDataForUpload(){
        Timber.e("Upload info:: thumbnail array size = %s, videos array size = %s",
            videoThumbsDataArray.size, photoVideoDataArray.size)
        if (videoThumbsDataMap.isNotEmpty()) {
            // thumbnails go after the media files, ordered by their media index
            videoThumbsDataMap.toSortedMap().forEach { (i, value) ->
                photoVideoDataArray.add(value)
                filesToUploadTypeInfo.add(Util.MEDIA_TYPE_THUMBNAIL)
            }
        }
    }
    /**
     * Sends the post once all media are ready. It appends the thumbnails, derives post_privacy
     * from the spinner, and sends either a plain feed request with an empty photos_params or a
     * media upload carrying the payload arrays. Example: "Public Post" starts with "public"
     * ignoring case and gives public, while "Private Post" or an empty label gives private.
     */
    private fun sendCreateFeedRequestToServer(grpId: String){
        progressBar.visibility = View.VISIBLE
        overlayView.visibility = View.VISIBLE
        addByteDataForUpload()
        // The label is read from the spinner's selected row view, not from postTypeOptions. A
        // missing label view or empty text yields an empty string, which counts as private.
        val spinnerSelectedOption = postTypeSpinner.selectedView.findViewById<View>(R.id.txtDropDownLabel) as TextView?
        val selectedText = (if (spinnerSelectedOption != null && !spinnerSelectedOption.text.isNullOrEmpty()) spinnerSelectedOption.text.toString() else "")
        var postPrivacy = "public"
        if(!selectedText.startsWith("public", true)){
            postPrivacy ="private"
        }
        // The payload is empty only if nothing was prepared. In that case the request carries no
        // media and photos_params is an empty string.
        if (photoVideoDataArray.isEmpty()) {
            val data= mutableMapOf(
                "cmd" to "createFeed",
                "photos_params" to "",
                "uid" to associatedCardUid,
                "activity_type" to associatedActivityType,
                "caption" to etPostDescription.text.toString(),
                "location" to locationJson,
                "post_privacy" to postPrivacy,
                "area_info" to associatedAreaInfoJson,
                "v" to "2",
                "group_id" to grpId
            )
            // Both branches treat errorCode 0 as success. A missing code reads as -1 and counts as
            // failure. Whatever the outcome, the progress bar and overlay are hidden and Share is
            // re-enabled afterwards.
            apiController.postFeedRequest("", data, "CreateFeed"){
                    response ->
                val dataObject = Util.convertStringToJson(response)
                 if (Util.getIntFromJsData(dataObject, "errorCode", -1) ==0) {
                     resetCallbacksAndShowAlertDialog(grpId)
                } else {
                     val errorMsg = Util.getStringFromJsonObject(dataObject, "errorMsg")

                     if (errorMsg.isEmpty()) {
                     } else {
                     }
                     showAlertDialog("Error", "Failed to Create Post. please try again", false)
                 }
                 progressBar.visibility = View.GONE
                 overlayView.visibility = View.GONE
                 tvShare.isEnabled = true
                 setButtonColor(true)
            }
        } else {
            // For media uploads photos_params is a fixed string. The other create fields match the
            // no-media branch.
            val data= mutableMapOf(
                "cmd" to "createFeed",
                "photos_params" to "[[\"l\",1024,1024,65],[\"m\",660,660,65],[\"t\",200,200,65]]",
                "caption" to etPostDescription.text.toString(),
                "uid" to associatedCardUid,
                "activity_type" to associatedActivityType,
                "location" to locationJson,
                "post_privacy" to postPrivacy,
                "area_info" to associatedAreaInfoJson,
                "v" to "2",
                "group_id" to grpId
            )
            // photoVideoDataArray already holds the thumbnails appended by addByteDataForUpload,
            // and filesToUploadTypeInfo tags each entry so media and thumbnails can be told apart.
            apiController.uploadFeedImagesAndVideos("",data, photoVideoDataArray, filesToUploadTypeInfo,
                videoThumbsDataArray, "CreateFeed") {
                response ->
                val dataObject = Util.convertStringToJson(response)
                if (Util.getIntFromJsData(dataObject, "errorCode", -1) ==0) {
                    resetCallbacksAndShowAlertDialog(grpId)
                } else {
                    val errorMsg = Util.getStringFromJsonObject(dataObject, "errorMsg")
                    if (errorMsg.isEmpty()) {
                    } else {
                    }
                    showAlertDialog("Error", "Failed to Create Post. please try again", false)
                }
                progressBar.visibility = View.GONE
                overlayView.visibility = View.GONE
                tvShare.isEnabled = true
                setButtonColor(true)
            }
        }
    }
    /**
     * After a successful post, refreshes what the feed screens show, then shows a success alert
     * whose OK closes this screen. A normal post reloads the recent timeline from getRecentFeedId
     * (the !! throws if it is null) and the profile. A group post reloads the groups near the last
     * map center, that group's info and feed, and leaves group mode both in the view model and
     * here. The alert is posted 300 ms later through a Handler on the calling thread's looper.
     */
    private fun resetCallbacksAndShowAlertDialog(grpId: String){
        if (groupJsonObjectString.isEmpty()) {
            feedViewModel.sendGetRecentTimeLineFeedsRequestToServer(feedViewModel.getRecentFeedId()!!)
            feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
            showAlertDialog("Feed added", "Feed added successfully", true)
        } else {
            val lastLoc = searchResultViewModel.getLastLocationValues()
            feedViewModel.sendGetUserGroupsInfoRequestToServer(lastLoc.curCenter.latitude.toFloat(), lastLoc.curCenter.longitude.toFloat())
            feedViewModel.sendGetGroupInfoRequestToServer(grpId)
            feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(grpId)
            feedViewModel.setAddPostForGroup("")
            feedViewModel.setInitSelectedGroupFeed(true)
            feedViewModel.setInitGroupsInfo(true)
            groupJsonObjectString=""
            Handler().postDelayed({
                showAlertDialog("Feed added", "Feed added successfully", true)
            }, 300 )
        }
    }
    /**
     * Lets the user tag the post before upload. Hunting and Fishing set the activity type to H or
     * F and subscribe to a general topic and a region topic built from stateCode: "CO" gives
     * CO_HUNTING, and an empty stateCode gives _HUNTING. Others and Skip upload with no type, and
     * Cancel restores the Share button. setCancelable(false) stops back presses and outside taps
     * from dismissing the sheet.
     */
    private fun showPostTypeOptionsBottomSheetDialog(){
        val sheetView: View = layoutInflater.inflate(R.layout.new_post_type_options_layout, null)
        val mBottomSheetDialog = BottomSheetDialog(requireContext(),R.style.BottomSheetDialog)
        mBottomSheetDialog.setContentView(sheetView)
        val tvHunting = sheetView.findViewById<View>(R.id.tvPostTypeHunting) as TextView
        tvHunting.setOnClickListener {
            associatedActivityType = "H"
            subscribeToTopic("HUNTING_POST")
            subscribeToTopic("${stateCode}_HUNTING")
            mBottomSheetDialog.dismiss()
            progressBar.visibility = View.VISIBLE
            overlayView.visibility = View.VISIBLE
            initPhotoVideoUploadProcess()
       }
        val tvFishing = sheetView.findViewById<View>(R.id.tvPostTypeFishing) as TextView
        tvFishing.setOnClickListener{
            associatedActivityType = "F"
            subscribeToTopic("FISHING_POST")
            subscribeToTopic("${stateCode}_FISHING")
            mBottomSheetDialog.dismiss()
            progressBar.visibility = View.VISIBLE
            overlayView.visibility = View.VISIBLE
            initPhotoVideoUploadProcess()
        }
        val tvOthers = sheetView.findViewById<View>(R.id.tvPostTypeOthers) as TextView
        tvOthers.setOnClickListener{
            associatedActivityType = ""
            mBottomSheetDialog.dismiss()
            progressBar.visibility = View.VISIBLE
            overlayView.visibility = View.VISIBLE
            initPhotoVideoUploadProcess()
        }
        val tvSkip = sheetView.findViewById<View>(R.id.tvSkip) as TextView
        tvSkip.setOnClickListener{
            progressBar.visibility = View.VISIBLE
            overlayView.visibility = View.VISIBLE
            associatedActivityType = ""
            mBottomSheetDialog.dismiss()
            initPhotoVideoUploadProcess()
        }
        val tvCancel = sheetView.findViewById<View>(R.id.tvCancel) as TextView
        tvCancel.setOnClickListener{
            tvShare.isEnabled = true
            overlayView.visibility = View.GONE
            progressBar.visibility = View.GONE
            setButtonColor(true)
            associatedActivityType = ""
            mBottomSheetDialog.dismiss()
        }
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()
    }
    /**
     * Runs after every edit: the caption uses the italic face while empty and the normal face once
     * it has text.
     */
    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable) {
            if (etPostDescription.text.toString().isEmpty()) {
                etPostDescription.typeface = typeFaceItalic
            } else {
                etPostDescription.typeface = typeFaceNormal
            }
        }
    }
    /**
     * Applies a linked area card. It stores the uid and the area_info JSON built by the view
     * model, and reads stcd from that JSON into stateCode. If sub_type is present it also fills
     * the card: H shows a green region badge with display_name, F shows a fishing-coloured badge
     * with reg_authority, and any other value hides the badge and shows a layer icon with the
     * header text. Topic subscriptions happen here, before sharing.
     */
    private fun populateAssociatedAreaCard(associatedAreaCardJson: JsonObject) {
        if(associatedAreaCardJson.isNotEmpty()){
            associatedCardUid = Util.getStringFromJsonObject(
                associatedAreaCardJson,
                "uid"
            )
            associatedAreaInfoJson = feedViewModel.createAreaInfoJson(
                associatedAreaCardJson
            )
            stateCode =Util.getStringFromJsData( Util.convertStringToJson(associatedAreaInfoJson),
                arrayListOf("stcd"),"")
            if (associatedAreaCardJson.containsKey("sub_type")) {
                val subType = Util.getStringFromJsonObject(
                    associatedAreaCardJson,
                    "sub_type"
                )
                // The region code falls back to stcd when region_code is empty.
                var regionCode = Util.getStringFromJsonObject(
                    associatedAreaCardJson,
                    "region_code"
                )
                if (regionCode.isEmpty()) {
                    regionCode = Util.getStringFromJsonObject(
                        associatedAreaCardJson,
                        "stcd"
                    )
                }
                // The title falls back from area_name to title to station. If all three are empty,
                // the heading stays blank.
                var areaTitle = Util.getStringFromJsonObject(
                    associatedAreaCardJson,
                    "area_name"
                )
                if (areaTitle.isEmpty()) {
                    areaTitle = Util.getStringFromJsonObject(
                        associatedAreaCardJson,
                        "title"
                    )
                }
                if (areaTitle.isEmpty()) {
                    areaTitle = Util.getStringFromJsonObject(
                        associatedAreaCardJson,
                        "station"
                    )
                }
                if (subType.contentEquals("H")) {
                    subscribeToTopic("HUNTING_POST")
                    subscribeToTopic("${regionCode}_HUNTING")
                    tvState.visibility= View.VISIBLE
                    tvState.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.fw_green_color))
                    tvState.text = regionCode
                    tvHeading.text = areaTitle
                    tvSubHeading.text = Util.getStringFromJsonObject(
                        associatedAreaCardJson,
                        "display_name"
                    )
                    ivOverlayIcon.visibility = View.GONE
                } else {
                    // Every sub_type other than H subscribes to the fishing topics, including the
                    // layer-card case below.
                    subscribeToTopic("FISHING_POST")
                    subscribeToTopic("${regionCode}_FISHING")
                    if (subType.contentEquals("F")) {
                        tvState.visibility= View.VISIBLE
                        tvState.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.fishingThemeColor))
                        tvState.text = regionCode
                        tvHeading.text = areaTitle
                        tvSubHeading.text = Util.getStringFromJsonObject(
                            associatedAreaCardJson,
                            "reg_authority"
                        )
                        ivOverlayIcon.visibility = View.GONE
                    } else {
                        tvState.visibility= View.GONE
                        ivOverlayIcon.visibility = View.VISIBLE
                        tvHeading.text = areaTitle
                        tvSubHeading.text = Util.getStringFromJsonObject(
                            associatedAreaCardJson,
                            "header"
                        )
                        val layerName = Util.getStringFromJsonObject(
                            associatedAreaCardJson,
                            "layer"
                        )
                        // An empty layer name uses the default circle icon. Otherwise Util maps
                        // the name to a drawable.
                        val layerIcon = if (layerName.isEmpty()) R.drawable.icon_11_circle else Util.getLayerIconFromLayerName(
                            layerName
                        )
                        ivOverlayIcon.setImageResource(layerIcon)
                    }
                }
            }
        }
        // These two lines run even for an empty card JSON, so the card area always switches to its
        // added state.
        areaCardAddedLayout.visibility = View.VISIBLE
        associateNewAreaCardLayout.visibility = View.GONE
    }
    /**
     * Queries places for the last map center, sent as "longitude,latitude", and fills in the
     * initial location. It searches the features and their context arrays for the first short_code
     * containing a dash, and takes its second dash-separated part as stateCode: "us-co" gives
     * "co". Whenever features exist, the location itself comes from the first feature, whichever
     * feature supplied the code.
     */
    private fun getUserLocation(){
        val lastLoc = searchResultViewModel.getLastLocationValues()
        apiController.getPlacesSuggestions("${lastLoc.curCenter.longitude},${lastLoc.curCenter.latitude}", "", accessToken, "findCurrentLoc") { response ->
            val jsonObject = Util.convertStringToJson(response)
            if (jsonObject.isNotEmpty()) {
                try {
                    val featuresArray =
                        Util.getJsonArrayFromJsData(
                            jsonObject,
                            "features"
                        )
                    if (featuresArray.isNotEmpty()) {
                        for (i in 0 until featuresArray.size) {
                            // The match is made on the feature's serialized text, so a short_code
                            // anywhere inside the feature makes it eligible for the context scan.
                            if (featuresArray.get(i).toString().contains("short_code")) {
                                val contextArray = Util.getJsonArrayFromJsData(
                                    featuresArray.get(i).jsonObject, "context")
                                for(i in 0 until contextArray.size){
                                    if(contextArray.get(i).toString().contains("short_code")){
                                        val shortCode = Util.getStringFromJsData( contextArray.get(i).jsonObject, arrayListOf("short_code"), "")
                                        // The inner break ends only the context loop; the check
                                        // below ends the feature loop. Because that check tests
                                        // stateCode itself, a value already set, for example by a
                                        // linked card, stops the scan after the first feature.
                                        if(shortCode.contains("-")){
                                            stateCode = shortCode.split("-")[1]
                                            break
                                        }
                                    }
                                }
                            }
                            if(stateCode.isNotEmpty()){
                                break
                            }
                        }
                        val locationObject = featuresArray.get(0).jsonObject
                        locationJson = feedViewModel.createLocationJsonForNewFeed(
                            locationObject
                        )
                        // The shown text comes from the view model rather than from
                        // locationObject. An empty string keeps the Add Location prompt and the
                        // arrow icon.
                        tvSelectedLocation.setText(feedViewModel.getNewFeedLocationString())
                        if (tvSelectedLocation.text.isNotEmpty()) {
                            tvAddLocation.visibility= View.GONE
                            tvSelectedLocation.visibility= View.VISIBLE
                            ivLocation.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                    resources,
                                    R.drawable.close,
                                    null
                                )
                            )
                        } else {
                            tvAddLocation.visibility = View.VISIBLE
                            ivLocation.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                    resources,
                                    R.drawable.forward_arrow,
                                    null
                                )
                            )
                        }
                        }
                } catch (ignored: Exception) {
                }
            }
        }
    }

       /**
        * Handles the three request codes started by this fragment. For location, the display text
        * and the JSON are applied separately, so a result carrying only one of them updates only
        * that part. For pick, both pick buttons are re-enabled for any result code, and on OK the
        * shared selection from Util is appended. For edit, the edited URI from Util.editedPhotoUri
        * replaces the URI of the item at imageForEditIndex.
        */
       override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==Util._PICK_LOCATION_FOR_FEED_CODE_){
            if(resultCode == Activity.RESULT_OK){
                val result = data?.getStringExtra("LOCATION")
                if (!result.isNullOrEmpty()) {
                    tvSelectedLocation.setText(result)
                    if (tvSelectedLocation.text.isNotEmpty()) {
                        tvAddLocation.visibility = View.GONE
                        tvSelectedLocation.visibility = View.VISIBLE
                        ivLocation.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.close,
                                null
                            )
                        )
                    } else {
                        tvAddLocation.visibility = View.VISIBLE
                        ivLocation.setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.forward_arrow,
                                null
                            )
                        )
                    }
                }
                val locationJs = data?.getStringExtra("LOCATION_JS")
                if (!locationJs.isNullOrEmpty()) {
                    val locationObject = Util.convertStringToJson(locationJs)
                    locationJson = feedViewModel.createLocationJsonForNewFeed(
                        locationObject
                    )
                }
            }
        } else if(requestCode==Util._PICK_PHOTO_FOR_FEED_CODE_){
            postFromGalleryLayout.isEnabled = true
            postFromCameraLayout.isEnabled= true
            if(resultCode == Activity.RESULT_OK) {
                try {
                    val photoVideoList = Util.getSelectedPhotoVideosList()
                    // New picks are appended to the items already in the list, so repeated picks
                    // accumulate. The size check before launch is the only cap applied in this
                    // fragment.
                    if (photoVideoList!=null && photoVideoList.isNotEmpty()) {
                            tvShare.isEnabled=true
                            setButtonColor(true)
                        feedPhtosVideosList.addAll(photoVideoList)
                        feedImagesViewPager.adapter?.notifyDataSetChanged()
                        postPhotoContainerLayout.visibility = View.VISIBLE
                    }
                } catch (ex: Exception) {
                }
            }
        }else if(requestCode==Util._EDIT_PHOTO_FOR_FEED_CODE_){
            postFromGalleryLayout.isEnabled = true
            postFromCameraLayout.isEnabled= true
            if(resultCode == Activity.RESULT_OK){
                val imageUriString = Util.editedPhotoUri
                if (imageUriString.isNotEmpty()) {
                    if (imageForEditIndex > -1 && imageForEditIndex < feedPhtosVideosList.size) {
                        try {
                            tvShare.isEnabled = true
                            setButtonColor(true)
                            val fileLocationInfo = feedPhtosVideosList[imageForEditIndex]
                            // The item object is changed in place rather than replaced, so the
                            // adapter shows the new URI after the refresh.
                            fileLocationInfo.uri = Uri.parse(imageUriString)
                            feedImagesViewPager.adapter?.notifyDataSetChanged()
                            postPhotoContainerLayout.visibility = View.VISIBLE
                        } catch (ex: Exception) {
                        }
                    }
                }
            }
        }
    }
    /**
     * The subscription runs asynchronously. The empty success listener means the outcome is
     * neither awaited nor reported.
     */
    private fun subscribeToTopic(strTopic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(strTopic)
            .addOnSuccessListener { }
    }
    /**
     * Copies the stream into memory in 1024-byte chunks. A read error is logged and the bytes read
     * so far are returned, so the result is never null despite the nullable type. The caller is
     * responsible for closing the stream; trimAndCompressVideo does so with use.
     */
    fun getBytes(inputStream: InputStream): ByteArray? {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = 0
        try {
            while (inputStream.read(buffer).also { len = it } != -1) {
                byteBuffer.write(buffer, 0, len)
            }
        } catch (ex: Exception) {
            Timber.e("%s", ex.message)
        }
        return byteBuffer.toByteArray()
    }

    /**
     * Decodes an image URI and re-encodes it as JPEG at quality 93. On API 29 and above it uses
     * ImageDecoder; below that it uses MediaStore getBitmap and then applies EXIF rotation through
     * Util.rotateImageIfRequired. A null uri throws at the !! calls. The result is null only when
     * decoding yields null.
     */
    private fun convertImageFromUriToByteArray(uri: Uri?): ByteArray?{
        var bitmap: Bitmap?
        if (Build.VERSION.SDK_INT >= 29) {
            val source = ImageDecoder.createSource(requireContext().contentResolver, uri!!)
            bitmap = ImageDecoder.decodeBitmap(source)
        } else {
            bitmap = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)
        }
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT < 29) {
                bitmap = Util.rotateImageIfRequired(requireContext(),bitmap, uri!!)
            }
            val stream = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 93, stream)
            return stream.toByteArray()
        }
        return null
    }
    /**
     * Encodes the bitmap as PNG, which ignores the quality value. A null bitmap throws, so callers
     * check for null first.
     */
    private fun convertBitmapToByteArray(bitmap: Bitmap?): ByteArray?{
        val stream = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }
    /**
     * Builds the payload one item at a time. Images are re-encoded. Videos are checked against
     * Util.MAX_UPLOAD_VIDEO_LENGTH_MS and Util.MAX_VIDEO_SIZE, and if either limit is exceeded an
     * alert is shown and false returned; otherwise they are read whole. All thumbnails are then
     * appended after the media with the THUMBNAIL type. Returns false for an empty list and true
     * otherwise, even after a logged exception.
     */
    private fun createImageData(): Boolean {
        if (feedPhtosVideosList.isEmpty()) {
            return false
        }
        photoVideoDataArray.clear()
        filesToUploadTypeInfo.clear()
        videoThumbsDataArray.clear()
        try {
            for (fileLocationInfo in feedPhtosVideosList) {
                val uri = fileLocationInfo.uri
                if (uri != null) {
                    if (fileLocationInfo.type==Util.MEDIA_TYPE_IMAGE) {
                        val bytes = convertImageFromUriToByteArray(uri)
                        if (bytes != null) {
                            photoVideoDataArray.add(bytes)
                            filesToUploadTypeInfo.add(Util.MEDIA_TYPE_IMAGE)
                        }
                    } else {
                       val duration = fileLocationInfo?.duration
                        if (duration != null && duration > Util.MAX_UPLOAD_VIDEO_LENGTH_MS) {
                            showAlertDialog("Video length exceeded", "You can upload up to 30 seconds of video.", false)
                            return false
                        }
                        val filesize = fileLocationInfo?.size
                        if (filesize != null && filesize > Util.MAX_VIDEO_SIZE) {
                            showAlertDialog("Video size exceeded", "Video of up to 30MB can be uploaded", false)
                            return false
                        }
                        val inputStream =
                            requireContext().contentResolver.openInputStream(uri)
                        if (inputStream != null) {
                            val data = getBytes(inputStream)
                            if (data != null) {
                                photoVideoDataArray.add(data)
                                filesToUploadTypeInfo.add(Util.MEDIA_TYPE_VIDEO)
                                var thumbData : ByteArray? = null
                                val thumbnailBitmap = fileLocationInfo?.thumbNailBitmap
                                if (thumbnailBitmap != null) {
                                    thumbData = convertBitmapToByteArray(thumbnailBitmap)
                                }
                                if (thumbData != null) {
                                    videoThumbsDataArray.add(thumbData)
                                }
                            }
                        }
                    }
                }
            }
            if(videoThumbsDataArray.isNotEmpty()){
                Timber.e("Upload info:: thumbnail array size = %s, videos array size = %s",
                    videoThumbsDataArray.size, photoVideoDataArray.size)
                videoThumbsDataArray.forEach { value ->
                    photoVideoDataArray.add(value)
                    filesToUploadTypeInfo.add(Util.MEDIA_TYPE_THUMBNAIL)
                }
            }
        } catch (ex: Exception) {
            Timber.e("%s", ex.message)
        }
        return true
    }

    /**
     * Starts converting every item into its own slot. Images are encoded on the spot and count
     * down immediately; videos go to trimAndCompressVideo and count down in its callback. The item
     * that brings the counter to zero sends the request, re-reading the group id from
     * groupJsonObjectString for group posts. Example: [video, image] starts at 2, the image leaves
     * 1, and the video callback reaches 0 and sends. Returns false only for an empty list.
     */
    private fun initPhotoVideoUploadProcess(): Boolean {
        if (feedPhtosVideosList.isEmpty()) {
            return false
        }
        filesToBeProcessedCount =feedPhtosVideosList.size
        filesToUploadTypeInfo.clear()
        videoThumbsDataArray.clear()
        videoThumbsDataMap.clear()
        photoVideoDataArray.clear()
        // one placeholder slot per item so that asynchronously processed videos keep their position
        feedPhtosVideosList.forEach {
            filesToUploadTypeInfo.add(0)
            photoVideoDataArray.add(ByteArray(0))
        }
        try {
            feedPhtosVideosList.forEachIndexed {
                    index, value ->
                val uri= value.uri
                if (uri != null) {
                    if (value.type==Util.MEDIA_TYPE_IMAGE) {
                        val imageData = convertImageFromUriToByteArray(uri)
                        if (imageData != null) {
                            filesToUploadTypeInfo[index]=Util.MEDIA_TYPE_IMAGE
                            photoVideoDataArray[index] = imageData
                        }
                        filesToBeProcessedCount -=1
                        if(filesToBeProcessedCount <=0){
                            if (groupJsonObjectString.isEmpty()) {
                                sendCreateFeedRequestToServer("")
                            } else {
                                val dataObject = Util.convertStringToJson(groupJsonObjectString)
                                groupId = Util.getStringFromJsData(dataObject, arrayListOf("_id"), "")
                                sendCreateFeedRequestToServer(groupId)
                            }
                        }
                            } else {
                                trimAndCompressVideo(value, index)
                    }
                }
            }
        } catch (ex: Exception) {
            // An exception from an image stops the loop. The UI is restored and an error alert is
            // shown.
            Timber.e("%s", ex.message)
            progressBar.visibility = View.GONE
            overlayView.visibility = View.GONE
            tvShare.isEnabled = true
            setButtonColor(true)
            showAlertDialog("Error", "Failed to Create Post. please try again", false)
        }
        return true
    }
    /**
     * Resets the screen to an empty draft and refreshes the feed screens. A normal post reloads
     * the timeline and profile; a group post reloads that group and leaves group mode. In both
     * cases it reloads the groups near the last map center and the recent group feeds, hides this
     * bottom sheet, clears media, caption, card, location and payload, removes the back handler,
     * and deletes the "videofile" and "pictures" folders under the first external media dir.
     */
    private fun closeAddNewPostScreen() {
        // Clears the shared selection so that a later pick result starts from an empty selection.
        Util.clearSelectedPhotoVideosList()
        if (groupJsonObjectString.isEmpty()) {
            feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
            feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
        } else {
            feedViewModel.sendGetGroupInfoRequestToServer(groupId)
            feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupId)
            feedViewModel.setAddPostForGroup("")
            feedViewModel.setInitSelectedGroupFeed(true)
            feedViewModel.setInitGroupsInfo(true)
            groupJsonObjectString = ""
        }
        val lastLoc = searchResultViewModel.getLastLocationValues()
        feedViewModel.sendGetUserGroupsInfoRequestToServer(lastLoc.curCenter.latitude.toFloat(), lastLoc.curCenter.longitude.toFloat())
        feedViewModel.sendGetRecentGroupFeedsRequestToServer("")
        try {
            hideSoftKeyboard(etPostDescription)
            Util.hideBottomSheet(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName)
            if (navigatedFromChooseAGroup) {
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
                navigatedFromChooseAGroup = false
            }
            feedPhtosVideosList.clear()
            feedImagesViewPager.adapter?.notifyDataSetChanged()
            etPostDescription.text.clear()
            postPhotoContainerLayout.visibility = View.GONE
            areaCardAddedLayout.visibility = View.GONE
            associateNewAreaCardLayout.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            overlayView.visibility = View.GONE
            associatedAreaInfoJson = ""
            associatedCardUid = ""
            associatedActivityType = ""
            locationJson = ""
            photoVideoDataArray.clear()
            videoThumbsDataArray.clear()
            postTypeSpinner.setSelection(0)
            overlayView.visibility=View.GONE
            try{
            backPressedCallback.remove()
            } catch (ex: Exception) {
            }
            // externalMediaDirs may be empty. firstOrNull then returns null, and File with a null
            // parent resolves the bare folder name instead.
            val dir = File(requireActivity().externalMediaDirs.firstOrNull(), "videofile")
            if (dir.exists()) {
                dir.deleteRecursively()
            }
            val dir1 = File(requireActivity().externalMediaDirs.firstOrNull(), "pictures")
            if (dir1.exists()) {
                dir1.deleteRecursively()
            }
        } catch (ignored: Exception) {
            // If a reset step throws, the sheet is still hidden and the navigation restored. The
            // rest of the state stays as far as the reset got.
            Util.hideBottomSheet(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName)
            if (navigatedFromChooseAGroup) {
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
                navigatedFromChooseAGroup = false
            }
        }
    }
    /**
     * Does nothing once the fragment is detached, because requireActivity would throw. The dialog
     * cannot be cancelled, so OK is the only way to close it, and with closeActivityFlag set OK
     * also closes this screen. The show listener gives the OK button 20 px margins on each side.
     */
    private fun showAlertDialog( strTitle: String,  strMessage: String, closeActivityFlag: Boolean) {
        if (!isAdded) {
            return
        }
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        builder.setPositiveButton(R.string.str_ok) { dialog, which ->
            if(closeActivityFlag){
                closeAddNewPostScreen()
            }
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setOnShowListener {
            val alertDialog = it as AlertDialog
            alertDialog.window
            val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(20, 0, 20, 0)
            button.layoutParams = params
        }
        dialog.show()
    }
    /**
     * Converts one video for upload into slot index. The input path comes from the media store
     * DATA column when the resolver returns a cursor, and from the URI path otherwise. FFmpeg
     * copies the audio, sets the hd720 frame size, keeps the 30 seconds starting at 00:00:00, and
     * writes a new timestamped mp4. On success the bytes fill the slot, the thumbnail goes into
     * videoThumbsDataMap, and the countdown may send. On failure the UI is restored and an error
     * shown, with no countdown.
     */
    @SuppressLint("Recycle")
    private fun trimAndCompressVideo(videoData: GalleryPhotoVideoInfo, index: Int) {
        var inputPath = ""
        val videoUrl = videoData.uri ?: return
        val cursor = requireActivity().contentResolver.query(videoUrl, null, null, null, null)
        if (cursor != null) {
            // file path from the media store ("_data" column)
            val columnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            // Only the first row is read, and finally closes the cursor even if getString throws.
            cursor.moveToFirst()
            try {
                inputPath = cursor.getString(columnIndex)
            } finally {
                cursor.close()
            }
        } else {
            // no media store row, fall back to the URI path
            inputPath = videoUrl.path.toString()
        }
        val outputFile = createFileForVideo()
        val command = arrayOf<String?>("-i", inputPath, "-c:a", "copy", "-s", "hd720", "-ss", "00:00:00", "-t", "30", outputFile.absolutePath)
        FFmpeg.executeAsync(command) { executionId, returnCode ->
            // The slots are cleared when the screen closes, so a result arriving after that is dropped.
            if (index >= photoVideoDataArray.size) return@executeAsync
            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                val uri = Uri.fromFile(outputFile)
                val inputStream =
                    requireContext().contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    // use closes the stream once its bytes have been read.
                    val data = inputStream.use { getBytes(it) }
                    if (data != null) {
                        photoVideoDataArray[index] = data
                        filesToUploadTypeInfo[index] = Util.MEDIA_TYPE_VIDEO
                        var thumbData : ByteArray? = null
                        val thumbnailBitmap = videoData.thumbNailBitmap
                        if (thumbnailBitmap != null) {
                            thumbData = convertBitmapToByteArray(thumbnailBitmap)
                        }
                        if (thumbData != null) {
                            videoThumbsDataMap[index] = thumbData
                        }
                    }
                }
                // The countdown happens only on success and only after the slot is filled, so the
                // send includes this video's bytes.
                filesToBeProcessedCount -= 1
                if(filesToBeProcessedCount <= 0){
                    if (groupJsonObjectString.isEmpty()) {
                        sendCreateFeedRequestToServer("")
                } else {
                        val dataObject = Util.convertStringToJson(groupJsonObjectString)
                        val grpId = Util.getStringFromJsData(dataObject, arrayListOf("_id"), "")
                        sendCreateFeedRequestToServer(grpId)
                    }
                }
            } else {
                progressBar.visibility = View.GONE
                overlayView.visibility = View.GONE
                tvShare.isEnabled = true
                setButtonColor(true)
                showAlertDialog("Error", "Failed to Create Post. please try again", false)
            }
        }
    }
    /**
     * Names the file after the current time in milliseconds, under a "videoFile" folder in the
     * first external media dir. mkdir creates only that last folder level.
     */
    private fun createFileForVideo(): File {
        val dir = File(requireActivity().externalMediaDirs.firstOrNull(), "videoFile")
        if (!dir.exists())
            dir.mkdir()
        val fileName = "${System.currentTimeMillis()}.mp4"
        return File(dir, fileName)
    }
    /**
     * Returns the RESOLUTION column of the first row as a string, or an empty string if the
     * resolver returns no cursor.
     */
    @SuppressLint("Range")
    private fun getResolution(uri: Uri): String {
        var resolution = ""
        val cursor = requireActivity().contentResolver.query(uri, null, null, null, null)
        if (cursor != null) {
            cursor.moveToFirst()
            val index = cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION)
            resolution = cursor.getString(index)
            cursor.close()
        }
        return resolution
    }
    /**
     * Runs an FFmpeg command with an empty log callback installed. On success it reads the output
     * URI: the bytes are appended to the end of photoVideoDataArray, the type is written at
     * arrayIndex, and the thumbnail is inserted at arrayIndex in videoThumbsDataArray. Cancel and
     * other failures only show a toast, and nothing here counts down or sends.
     */
    private fun executeCompressVideoCommand(command: Array<String>, arrayIndex: Int, outputPath: String, outputFileUri: Uri, videoData: GalleryPhotoVideoInfo) {
        Config.enableLogCallback { }
        FFmpeg.executeAsync(command) { executionId, returnCode ->
            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                val inputStream =
                    requireContext().contentResolver.openInputStream(outputFileUri)
                if (inputStream != null) {
                    val data = getBytes(inputStream)
                    if (data != null) {
                        photoVideoDataArray.add(data)
                        filesToUploadTypeInfo[arrayIndex] = Util.MEDIA_TYPE_VIDEO
                        var thumbData: ByteArray?=null
                        val thumbnailBitmap = videoData.thumbNailBitmap
                        if (thumbnailBitmap != null) {
                            thumbData = convertBitmapToByteArray(thumbnailBitmap)
                        }
                        if (thumbData != null) {
                            videoThumbsDataArray.add(arrayIndex, thumbData)
                        }
                    }
                }
            } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                Toast.makeText(requireActivity(), "$command Cancel", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireActivity(), "$command Failed", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
