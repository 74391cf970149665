/*
 * Builds the form for creating a new feed group or editing an existing one, driven by flags in the
 * activity's shared FeedViewModel. When initCreateGroup is true, the code sets up the tag input,
 * the back handler and a default location. When initEditGroupScreen is true, it switches the
 * labels, shows the delete button and fills the form from the selected group's JSON. The user's
 * choices are held in fields such as groupType, locationJson, tags, groupImageUri and the two
 * permission flags. Saving checks the name and location, then posts a multipart request with one
 * image slot. closeCurrentScreen resets the form, asks for fresh group data and hides the sheet.
 */
package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.BitmapUtils
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.TakePicture
import com.garverel.farwide.screens.activities.FindLocationActivity
import com.garverel.farwide.screens.adapters.CustomDropDownAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import java.io.ByteArrayOutputStream

import timber.log.Timber

/**
 * Keeps the form state between lifecycle callbacks. Almost every handler finds its views through
 * requireView, which throws if it runs while the fragment has no view.
 */
class CreateGroupFragment : Fragment() {
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    /**
     * Filled with the localized public and private labels in onViewCreated, before the adapter
     * reads it. Index 0 is public and index 1 is private; getUserGroupInfo and closeCurrentScreen
     * rely on that order when they call setSelection.
     */
    private val groupTypeOptions = arrayOf("", "")
    private lateinit var groupTypeSpinner: Spinner
    private lateinit var tagsFlexBoxLayout: FlexboxLayout
    private lateinit var etChipName: EditText
    lateinit var overlayView: View
    /**
     * Set by the initEditGroupScreen observer. It decides whether save sends the edit request or
     * the create request, and whether closing asks for the group's detail data again.
     */
    var isEditMode = false
    private var groupImageUri: Uri? = null
    var myGroupsSource = false
    /**
     * Empty until getUserGroupInfo loads a group. It is sent as group_id in the edit and delete
     * requests.
     */
    var groupId = ""
    lateinit var progressBar: FrameLayout
    lateinit var ivLoader: ImageView
    lateinit var tvTitle: TextView
    /**
     * Mapbox token read from resources in onViewCreated and passed to the places lookup in
     * getUserLocation.
     */
    private var accessToken = ""
    /**
     * Sent as admin_approval and allow_members_invite. The spinner listener and the two checkbox
     * listeners all write these, so the value from the last listener to run is the one sent.
     */
    private var adminApprovalRequired = false
    private var allowMembersToInvite = false
    /**
     * Parsed from total_members in edit mode. Delete is refused while this is above 1, and
     * closeCurrentScreen resets it to 0.
     */
    var totalMembersOfGroup = 0
    /**
     * The serialized location sent on save. An empty value means no location has been chosen, and
     * save then stops with the select-location error.
     */
    private var locationJson = ""
    /**
     * The selected spinner label in lowercase, sent as privacy.
     */
    private var groupType = ""
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    /**
     * Assigned only by handleBackPressed, which runs when initCreateGroup is true.
     * closeCurrentScreen calls remove on it as the last step inside its try block.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Comma-joined chip labels. getAddedChips rebuilds this right before each create or edit
     * request.
     */
    var tags = ""
    private lateinit var permissionsManager: CameraPermissionsHandler
    private val blockCharacterSet = "~#^|$%&*!"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both ViewModels are scoped to the activity, so the flags and data observed here are the
        // same instances that other screens of the activity set.
        feedViewModel = ViewModelProvider(requireActivity()).get(
            FeedViewModel::class.java
        )
        searchResultViewModel = ViewModelProvider(requireActivity()).get(
            SearchResultViewModel::class.java
        )
        accessToken = getString(R.string.mapbox_access_token)
        groupTypeSpinner = view.findViewById(R.id.groupTypeSpinner)
        progressBar = view.findViewById(R.id.progressBar)
        ivLoader = view.findViewById(R.id.ivLoader)
        tvTitle = view.findViewById(R.id.tvTitle)
        overlayView = view.findViewById(R.id.overlayView)
        tagsFlexBoxLayout = view.findViewById(R.id.tagsFlexBoxLayout)
        permissionsManager = CameraPermissionsHandler(requireActivity())

        // Loads the loader drawable into ivLoader once. After that, the spinner shows and hides
        // only through progressBar visibility.
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)
        // When true, this shows progress, switches the title and button labels, shows delete,
        // registers the group info observer and rebuilds the tag row. The progress bar stays up
        // until the getUserGroupInfo observer hides it. When false, it restores the create labels.
        feedViewModel.initEditGroupScreen.observe(viewLifecycleOwner, Observer {
            if(it) {
                progressBar.visibility = View.VISIBLE
                tvTitle.text = resources.getString(R.string.str_edit)
                requireView().findViewById<MaterialButton>(R.id.btnCreateGroup).text = resources.getString(R.string.str_save)
                requireView().findViewById<MaterialButton>(R.id.btnDeleteGroup).visibility = View.VISIBLE
                isEditMode = it
                getUserGroupInfo()
                // Leaves the tag input as the only child of the row. The chip fill in
                // getUserGroupInfo adds tags only while the row has exactly one child.
                addEditTextinFlexBoxLayout()
            } else {
                tvTitle.text = resources.getString(R.string.str_create_group)
                requireView().findViewById<MaterialButton>(R.id.btnCreateGroup).text = resources.getString(R.string.str_create_group)
                isEditMode = false
            }
        })

        feedViewModel.initRefreshMyGroups.observe(viewLifecycleOwner, Observer {
            if(it) {
                myGroupsSource = true
            }
        })
        // The labels must be in place before the adapter below is given the array.
        groupTypeOptions[0] = getString(R.string.str_public)
        groupTypeOptions[1] = getString(R.string.str_private)

        val adapter = CustomDropDownAdapter(requireContext(),groupTypeOptions,R.color.farwideColorGrey)
        groupTypeSpinner.adapter = adapter
        groupTypeSpinner.setSelection(0)

        // Sets up a fresh form: the tag input, a back handler tied to the view lifecycle, and a
        // default location from the last map center. The back handler is registered only here and
        // not in the edit branch.
        feedViewModel.initCreateGroup.observe(viewLifecycleOwner, Observer {
            if(it) {
                addEditTextinFlexBoxLayout()
                handleBackPressed()
                getUserLocation()
            }
        })

        // The empty image tile opens the camera and gallery choice. The taken or picked image then
        // hides this tile and disables it.
        requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).setOnClickListener{
            showPhotoSourceSelectionBottomSheetDialog()

        }

        // Clearing both the drawable and groupImageUri makes hasImage return false. An edit save
        // then sends an empty image slot, and a create save sends no image bytes.
        requireView().findViewById<ImageView>(R.id.ivCloseButton).setOnClickListener{
            requireView().findViewById<FrameLayout>(R.id.groupImageLayout).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivGroupImage).setImageDrawable(null)
            requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).isEnabled = true
            groupImageUri = null
        }

        // The result comes back in onActivityResult under the location request code.
        requireView().findViewById<ConstraintLayout>(R.id.noLocationSelectedLayout).setOnClickListener{
            val mIntent = Intent(requireContext(),FindLocationActivity::class.java)
            // request code for the group location result
            startActivityForResult(mIntent,Util._PICK_LOCATION_FOR_CREATE_GROUP_CODE_)
        }

        // Emptying locationJson blocks save with the select-location error until the picker or
        // getUserLocation supplies a new location.
        requireView().findViewById<ImageView>(R.id.ivCloseLocation).setOnClickListener{
            requireView().findViewById<ConstraintLayout>(R.id.noLocationSelectedLayout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.locationSelectedLayout).visibility = View.GONE
            locationJson = ""
            requireView().findViewById<ConstraintLayout>(R.id.noLocationSelectedLayout).isEnabled = true
        }

        requireView().findViewById<ImageView>(R.id.ivBackButton).setOnClickListener{
            closeCurrentScreen()
        }
        // Android calls this for the first selection after layout and whenever setSelection moves
        // to another position. Loading a private group in edit mode therefore updates the privacy
        // flags as well.
        groupTypeSpinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The selected option, not the row's label: view is null when edit mode sets the
                // selection. The privacy sent to the server is that option lowercased, so it
                // follows the text of str_public and str_private.
                val dropDownValue = groupTypeOptions[position]
                groupType = dropDownValue.lowercase()
                if(dropDownValue.contentEquals(getString(R.string.str_public))) {
                    requireView().findViewById<ConstraintLayout>(R.id.privateGroupOption).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.publicGroupOption).visibility = View.VISIBLE
                    // Public forces invites on, and admin approval comes from the public checkbox.
                    // Private does the reverse: approval on, invites from the private checkbox.
                    allowMembersToInvite = true
                    // Example: with Public selected and this box unchecked, the request sends
                    // admin_approval "false" and allow_members_invite "true".
                    adminApprovalRequired = requireView().findViewById<CheckBox>(R.id.chkPublicGroupAdminApproval).isChecked

                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.privateGroupOption).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.publicGroupOption).visibility = View.GONE
                    adminApprovalRequired = true
                    allowMembersToInvite = requireView().findViewById<CheckBox>(R.id.chkPrivateGroupAllowInvite).isChecked
                }
            }

            // Only re-enables the location tile. The privacy flags keep their last values.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                requireView().findViewById<ConstraintLayout>(R.id.noLocationSelectedLayout).isEnabled = true
            }
        }

        requireView().findViewById<MaterialButton>(R.id.btnCreateGroup).setOnClickListener{
            sendCreateGroupRequest()
        }

        // Example: total_members "3" shows the cannot-delete alert, while "1" opens the
        // confirmation sheet. In create mode the count is 0, so the sheet opens.
        requireView().findViewById<MaterialButton>(R.id.btnDeleteGroup).setOnClickListener{
            if(totalMembersOfGroup > 1) {
                showAlertDialog("Cannot Delete The Group","Please remove all the members from the group first, then delete the group.", false)
            } else {
                showDeleteGroupPopupSheet()
            }
        }

        // These listeners set the flags whichever option panel is visible. A later spinner change
        // overwrites one of the two flags with its forced value.
        requireView().findViewById<CheckBox>(R.id.chkPrivateGroupAllowInvite).setOnCheckedChangeListener { buttonView, isChecked ->
            allowMembersToInvite = isChecked
        }

        requireView().findViewById<CheckBox>(R.id.chkPublicGroupAdminApproval).setOnCheckedChangeListener { buttonView, isChecked ->
            adminApprovalRequired = isChecked
        }
    }

    /**
     * Reuses the leave-group popup layout with new texts. The sheet cannot be cancelled, so only
     * Delete or Cancel closes it. Delete shows progress before it sends the request.
     */
    private fun showDeleteGroupPopupSheet() {
        val view = layoutInflater.inflate(R.layout.custom_leave_group_popup, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)

        view.findViewById<TextView>(R.id.tvMakeAdmin).text = " Are you sure you want to delete ${requireView().findViewById<EditText>(R.id.etGroupName).text} ?"
        view.findViewById<TextView>(R.id.tvLeave).text = "Delete"
        view.findViewById<TextView>(R.id.tvStay).text = "Cancel"

        dialog.setContentView(view)
        view.findViewById<TextView>(R.id.tvStay).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.tvLeave).setOnClickListener {
            progressBar.visibility = View.VISIBLE
            sendDeleteGroupRequest()
            dialog.dismiss()
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * A zero errorCode with data true hides progress and returns to the groups screen. Data false
     * shows a failure alert. Any other errorCode only hides progress and logs errorMsg, with no
     * message to the user.
     */
    private fun sendDeleteGroupRequest() {
        val params = mutableMapOf(
            "cmd" to "deleteGroup",
            "group_id" to groupId,
        )
        apiController.postFeedRequest("",params,"deleteGroup"){ response ->
            val responseJson = Util.convertStringToJson(response)
            // The default of -1 means a response without errorCode is treated as an error.
            val errorCode = Util.getIntFromJsData(responseJson,"errorCode",-1)
            if(errorCode == 0) {
                val data =  Util.getBooleanFromJsonObject(responseJson,"data")
                if(data) {
                    progressBar.visibility = View.GONE
                    openGroupFeedsScreen()
                } else {
                    progressBar.visibility = View.GONE
                    showAlertDialog("Failed","Failed to delete group.",false)
                }
            } else {
                progressBar.visibility = View.GONE
                Timber.e("Error Occurred:: %s",Util.getStringFromJsonObject(responseJson,"errorMsg"))
            }
        }
    }

    /**
     * Hides the keyboard only if the view accepts focus, because the window token is taken from
     * that view.
     */
    private fun hideSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Asks for the user's groups near the last map center, then hides the create, detail and about
     * sheets. The bottom navigation is set to the my-groups sheet.
     */
    private fun openGroupFeedsScreen() {
        val locInfo = searchResultViewModel.getLastLocationValues()
        feedViewModel.sendGetUserGroupsInfoRequestToServer(locInfo.curCenter.latitude.toFloat(),locInfo.curCenter.longitude.toFloat())
        Util.hideBottomSheet(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_MY_GROUPS_BOTTOMSHEET.sheetName)
        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_GROUP_ABOUT_BOTTOMSHEET.sheetName)
    }

    /**
     * Empties the row and appends the inflated input as its last child. addChipToFlexboxGroup
     * inserts every chip before that input, and the duplicate check below and getAddedChips both
     * skip the last child because of it.
     */
    private fun addEditTextinFlexBoxLayout() {
        tagsFlexBoxLayout.removeAllViewsInLayout()
        tagsFlexBoxLayout.removeAllViews()
        val view = LayoutInflater.from(context).inflate(R.layout.edittext_for_flexboxlayout_in_creategroup, null)
        etChipName = view.findViewById(R.id.etChipName)
        etChipName.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Comparison is exact, so "Hike" and "hike" both count as new tags. Text with only
                // spaces is not empty and is accepted as well.
                val chipLabel = v.text
                if(chipLabel != null && chipLabel.isNotEmpty()) {
                    // save this chip
                    if(tagsFlexBoxLayout.childCount > 1) {
                        val childCount = tagsFlexBoxLayout.childCount - 1
                        var isRepeatExist = false
                        // Checks every chip and does not stop at the first match. Since duplicates
                        // never get in, at most one toast appears. On a duplicate, the typed text
                        // stays in the input.
                        for(i in 0 until childCount) {
                            val chip = tagsFlexBoxLayout.getChildAt(i) as Chip
                            val existingLabel = chip.text.toString()
                            if(existingLabel.contentEquals(chipLabel)) {
                                Toast.makeText(requireContext(),"This tag is already in list. please use another.",Toast.LENGTH_LONG).show()
                                isRepeatExist = true
                            }
                        }
                        if(!isRepeatExist) {
                            addChipToFlexboxGroup(chipLabel.toString(), tagsFlexBoxLayout)
                            etChipName.setText("")
                            etChipName.hint = resources.getString(R.string.str_hint_add_tags)
                        }
                    } else {
                        addChipToFlexboxGroup(chipLabel.toString(), tagsFlexBoxLayout)
                        etChipName.setText("")
                        etChipName.hint = resources.getString(R.string.str_hint_add_tags)
                    }

                }

                // Returning true marks the done action as handled, so TextView skips its own done
                // handling. Any other action returns false and keeps the default behavior.
                true
            } else {
                false
            }
        }
        tagsFlexBoxLayout.addView(view)
    }

    private fun getUserGroupInfo() {
        // Adds a new observer each time edit mode is entered. It only fills the form when the flag
        // is true, the screen is still in edit mode and selectedGroupInfo is not empty.
        feedViewModel.groupInfoReceivedFlag.observe(viewLifecycleOwner, Observer {
            // Any exception here, such as a non-numeric total_members, only hides progress. Fields
            // already set before the failure keep their new values.
            try {
                if(it && isEditMode) {
                    val groupsInfo = feedViewModel.getSelectedGroupInfo()
                    if(!groupsInfo.isNullOrEmpty()) {
                        val groupsJson = Util.convertStringToJson(groupsInfo)
                        val data = Util.getJsonObjectFromJsData(groupsJson,"data")

                        // fromHtml turns HTML markup or entities in the stored name into display
                        // text before it goes into the EditText.
                        val title = Util.fromHtml(Util.getStringFromJsonObject(data,"name"))
                        val groupId = Util.getStringFromJsonObject(data,"_id")
                        val members = Util.getStringFromJsonObject(data,"total_members")
                        val description = Util.getStringFromJsonObject(data,"description")
                        val privacy = Util.getStringFromJsonObject(data,"privacy")
                        // A path list reads nested keys, here location.country. A missing key
                        // gives the "" default.
                        val country = Util.getStringFromJsData(data, arrayListOf("location","country"), "")
                        val city = Util.getStringFromJsData(data, arrayListOf("location","city"), "")
                        val state = Util.getStringFromJsData(data, arrayListOf("location","state"), "")
                        val groupImage = Util.getStringFromJsonObject(data,"profile_img")

                        // toInt throws on an empty or non-numeric string, which lands in the catch
                        // below.
                        totalMembersOfGroup = members.toInt()
                        // Any privacy value other than exactly "public" selects index 1, the
                        // private option.
                        if(privacy.contentEquals("public")) {
                            groupTypeSpinner.setSelection(0)
                        } else {
                            groupTypeSpinner.setSelection(1)
                        }
                        // The order is country, state, city. trim(',') removes commas only at the
                        // two ends, and the final trim removes spaces left beside them.
                        var locationString = "$country, $state, $city"
                        locationString = locationString.trim().toString().trim(',')
                        requireView().findViewById<TextView>(R.id.tvSelectedLocation).text = locationString.trim()

                        requireView().findViewById<ConstraintLayout>(R.id.noLocationSelectedLayout).visibility = View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.locationSelectedLayout).visibility = View.VISIBLE
                        this.groupId = groupId
                        // Save sends the location shown until getUserLocation or the picker replaces it
                        locationJson = Util.getJsonObjectFromJsData(data, "location").toString()
                        val membersInfoArray = Util.getJsonArrayFromJsData(data,"members")
                        // group_tags is read as one string and split on commas further down.
                        val tags = Util.getStringFromJsData(data, arrayListOf("group_tags"), "")

                        requireView().findViewById<EditText>(R.id.etGroupName).setText(title)
                        if(groupImage.isNotEmpty()) {
                            var finalImageUrl = groupImage
                            if (!groupImage.startsWith("https:")) {
                                finalImageUrl = "https:$groupImage"
                            }
                            loadUserProfilePic(finalImageUrl, requireView().findViewById(R.id.ivGroupImage))
                            requireView().findViewById<FrameLayout>(R.id.groupImageLayout).visibility = View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).visibility = View.GONE
                        } else {
                            requireView().findViewById<FrameLayout>(R.id.groupImageLayout).visibility = View.GONE
                            requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).visibility = View.VISIBLE
                        }

                        if(description.isNotEmpty()) {
                            requireView().findViewById<EditText>(R.id.etGroupDescription).setText(description)
                        } else {
                            requireView().findViewById<EditText>(R.id.etGroupDescription).setText("")
                        }

                        // Example: "hike,lake" gives two chips. An entry equal to the text null is
                        // skipped.
                        val tagsArray = tags.split(",").toTypedArray()
                        // Chips are added only while the row holds just the input, so a second
                        // delivery of the flag does not add the tags twice.
                        if(tagsFlexBoxLayout.childCount == 1) {
                            for(tag in tagsArray) {
                                if(!tag.contentEquals("null")) {
                                    addChipToFlexboxGroup(tag, tagsFlexBoxLayout)
                                }
                            }
                        }
                        progressBar.visibility = View.GONE
                    } else {
                        progressBar.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Inserts the chip at childCount - 1 so the input stays last. On an empty row the index is -1,
     * which addView treats as the end of the row.
     */
    private fun addChipToFlexboxGroup(title: String, chipGroup: FlexboxLayout) {
        val mChip = Chip(requireContext())
        mChip.text = title
        mChip.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.farwideTextColorDark))
        mChip.isCloseIconVisible = true
        mChip.isClickable = true
        mChip.isCheckable = false
        mChip.textSize = 12.0f
        // The height is given in pixels, because this is TextView.setHeight.
        mChip.height = 17
        mChip.chipBackgroundColor = ContextCompat.getColorStateList(requireContext(),R.color.chipsBackgroundColor)
        mChip.chipCornerRadius = 4.0f
        val myIcon: Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_close_24)
        mChip.closeIcon = myIcon
        chipGroup.addView(mChip, chipGroup.childCount - 1)

        // Change its color
        val filter = PorterDuffColorFilter(resources.getColor(R.color.farwideTextColorDark), PorterDuff.Mode.SRC_ATOP)
        mChip.closeIcon?.colorFilter = filter

        // A removed chip is dropped from the next tags string, because getAddedChips reads the
        // row's current children.
        mChip.setOnCloseIconClickListener {
            chipGroup.removeView((it as CompoundButton))
        }
    }

    /**
     * Joins chip labels with commas, skipping the trailing input. For example, chips "hike" and
     * "lake" give "hike,lake". It rebuilds tags from empty on each call.
     */
    private fun getAddedChips(chipGroup: FlexboxLayout) {
        tags = ""
        // Every child before the last one is cast to Chip, so any other view placed before the
        // input would throw.
        val childCount = chipGroup.childCount - 1
        for(i in 0 until childCount) {
            val chip = chipGroup.getChildAt(i) as Chip
            tags = if(tags.isEmpty()) {
                chip.text.toString()
            } else {
                "$tags,${chip.text}"
            }
        }
    }
    /**
     * Reads the whole stream into memory, and use closes it afterwards. The result is null when
     * the resolver returns no stream. Open or read exceptions are passed on to the caller.
     */
    private fun createImageData(uri: Uri): ByteArray? {
        val inputStream = requireContext().contentResolver.openInputStream(uri)
        inputStream?.use { fis ->
            return fis.readBytes()
        }
        return null
    }
    /**
     * Checks run in order: empty name, then length, then location, and only the first failure is
     * shown. Example: "ab" fails with 2 characters, and a 76-character name fails as well. Length
     * counts the raw text, spaces included, while the name that is sent is trimmed.
     */
    private fun sendCreateGroupRequest() {
        if(requireView().findViewById<EditText>(R.id.etGroupName).text.isNullOrEmpty()) {
            val error = getString(R.string.str_group_name_error)
            showAlertDialog("Error",error,false)
        } else if (requireView().findViewById<EditText>(R.id.etGroupName).text.toString().length < 3 || requireView().findViewById<EditText>(R.id.etGroupName).text.toString().length > 75) {
            val error = getString(R.string.str_group_name_length)
            showAlertDialog("Error",error,false)
        } else {
            // A location is required. It is set by getUserLocation, the loaded group in edit mode or
            // the location picker result, and cleared by ivCloseLocation.
            if(locationJson.isEmpty()) {
                val error = getString(R.string.str_select_location)
                showAlertDialog("Error",error,false)
            } else {
                // The overlay and progress stay visible until the request callback hides them.
                overlayView.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
                var bytesData: ByteArray? = null
                // In create mode the bytes come from groupImageUri. With no image this stays null,
                // and the request carries an empty slot.
                if(groupImageUri != null) {
                    bytesData = createImageData(groupImageUri!!)
                }
                val groupName = requireView().findViewById<EditText>(R.id.etGroupName).text.toString().trim()
                val description = requireView().findViewById<EditText>(R.id.etGroupDescription).text.toString()
                // Device info is sent only with the create request.
                val deviceInfoString = Util.getDeviceInfoString(requireContext())
                // In edit mode the image sent is whatever the ImageView currently shows,
                // re-encoded as JPEG, rather than groupImageUri.
                if(isEditMode) {
                    val hasImage = hasImage(requireView().findViewById<ImageView>(R.id.ivGroupImage))
                    if (hasImage) {
                        val drawable =
                            requireView().findViewById<ImageView>(R.id.ivGroupImage).drawable
                        val bitmap = (drawable as BitmapDrawable).bitmap
                        // JPEG at quality 70, so even an unchanged image is re-compressed on every
                        // save.
                        val bytesFromBitmap = getBytesFromBitmap(bitmap)
                        sendEditGroupRequestToServer(groupName,description,locationJson,groupType,bytesFromBitmap)
                    } else {
                        if(tvTitle.text == resources.getString(R.string.str_create_group)) {
                            val error = getString(R.string.str_group_image_error)
                            showAlertDialog("Error",error,false)
                        } else {
                            sendEditGroupRequestToServer(groupName,description,locationJson,groupType,null)
                        }
                    }
                } else {
                    sendCreateGroupRequestToServer(groupName,description,locationJson,deviceInfoString,groupType,bytesData)

                }
            }
        }
    }

    /**
     * Returns true for any non-null drawable. A BitmapDrawable must also hold a bitmap, while
     * other drawable types count as images without that check.
     */
    private fun hasImage(view: ImageView): Boolean {
        val drawable = view.drawable
        var hasImage = drawable != null

        if (hasImage && drawable is BitmapDrawable) {
            hasImage = drawable.bitmap != null
        }

        return hasImage
    }
    /**
     * Compresses in memory to JPEG at quality 70 out of 100.
     */
    fun getBytesFromBitmap(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        return stream.toByteArray()
    }

    /**
     * Returns without showing anything when the fragment is detached, because requireActivity
     * would throw. When closeActivityFlag is true, OK also closes the screen. The dialog cannot be
     * cancelled, so OK is the only way out.
     */
    private fun showAlertDialog(strTitle: String, strMessage: String, closeActivityFlag: Boolean) {
        if (!isAdded) // Fragment not attached to an Activity
            return

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
            .setPositiveButton(R.string.str_ok) { dialog, which ->
                if(closeActivityFlag) {
                    closeCurrentScreen()
                }
            }

        val dialog = builder.create()
        dialog.setCancelable(false)
        // The button exists only once the dialog is shown, so the 20-pixel side margins are
        // applied in the show listener.
        dialog.setOnShowListener { arg ->
            val btnOk =
                (arg as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(20, 0, 20, 0)
            btnOk.layoutParams = layoutParams
        }
        dialog.show()
    }

    /**
     * Reverse-geocodes the last map center and uses the first feature as the default location.
     * Example: latitude 47.6 and longitude -122.3 are sent as "-122.3,47.6", longitude first. With
     * no features, nothing changes.
     */
    private fun getUserLocation() {
        val locationInfo = searchResultViewModel.getLastLocationValues()
        apiController.getPlacesSuggestions(
            "${locationInfo.curCenter.longitude},${locationInfo.curCenter.latitude}", "", accessToken, "findCurrentLoc"
        ) {
            val locationsJson = Util.convertStringToJson(it)
            if (locationsJson.isNotEmpty()) {
                val features = Util.getJsonArrayFromJsData(locationsJson, "features")
                if (features.isNotEmpty()) {
                    val feature = features[0].jsonObject
                    // Both the location JSON and its display text come from the ViewModel. The
                    // picker path in onActivityResult builds locationJson through the same call.
                    locationJson = feedViewModel.createLocationJsonForNewFeed(feature)
                    requireView().findViewById<TextView>(R.id.tvSelectedLocation).text = feedViewModel.getNewFeedLocationString()
                    requireView().findViewById<ConstraintLayout>(R.id.locationSelectedLayout).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.noLocationSelectedLayout).visibility = View.GONE
                }
            }

        }

    }

    /**
     * The booleans are sent as the strings "true" or "false". Tags are rebuilt first so the
     * request reflects the chips as they are now.
     */
    private fun sendCreateGroupRequestToServer(groupName: String, description: String,location: String,deviceInfo: String, privacy: String, groupImageData: ByteArray?) {
        getAddedChips(tagsFlexBoxLayout)
        val params = mutableMapOf(
                "cmd" to "createFeedGroup",
                "name" to groupName,
                "description" to description,
                "location" to location,
                "device_info" to deviceInfo,
                "privacy" to privacy,
                "admin_approval" to adminApprovalRequired.toString(),
                "allow_members_invite" to allowMembersToInvite.toString(),
                "tags" to tags
            )
            // The array always holds exactly one entry, which is empty when there is no usable
            // image.
            val imagesArray = ArrayList<ByteArray>()
            if (groupImageData != null && groupImageData.isNotEmpty()) {
                imagesArray.add(groupImageData)
            } else {
                imagesArray.add(ByteArray(0))
            }

        apiController.uploadMultipleFeedImages("",params,imagesArray,"createFeedGroup") {
            val responseJson = Util.convertStringToJson(it)
            val errorCode = Util.getIntFromJsData(responseJson, "errorCode", -1)
            if (errorCode == 0) {
                // Both the success and failure alerts pass true, so OK closes the screen in either
                // case.
                showAlertDialog("Group Created","Group created successfully.",true)

            } else {
                showAlertDialog("Failed","Failed to create group.",true)
            }
            overlayView.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }
    /**
     * Both listener methods return false, so Glide goes on to update ivUserPic itself, with the
     * image or its failure handling.
     */
    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView) {
        ivUserPic.visibility = View.VISIBLE
        GlideApp.with(this)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            })
            .into(ivUserPic)
    }
    /**
     * Uses the same fields as the create request, plus group_id and without device_info. Only
     * errorCode 0 shows an alert; any other result just hides progress and leaves the form open.
     */
    private fun sendEditGroupRequestToServer(groupName: String, description: String,location: String, privacy: String, groupImageData: ByteArray?) {
        getAddedChips(tagsFlexBoxLayout)
        val params = mutableMapOf(
            "cmd" to "editGroupInfo",
            "group_id" to groupId,
            "name" to groupName,
            "description" to description,
            "location" to location,
            "privacy" to privacy,
            "admin_approval" to adminApprovalRequired.toString(),
            "allow_members_invite" to allowMembersToInvite.toString(),
            "tags" to tags
        )
        val imagesArray = ArrayList<ByteArray>()
        if (groupImageData != null && groupImageData.isNotEmpty()) {
            imagesArray.add(groupImageData)
        } else {
            imagesArray.add(ByteArray(0))
        }

        apiController.uploadMultipleFeedImages("",params,imagesArray,"createFeedGroup") {
            val responseJson = Util.convertStringToJson(it)
            val errorCode = Util.getIntFromJsData(responseJson, "errorCode", -1)
            if (errorCode == 0) {
                showAlertDialog("Group Details Updated","Group saved successfully.", true)
            }
            overlayView.visibility = View.GONE
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Enabled from the start, so every back press goes to closeCurrentScreen while this callback
     * is registered. Tying it to viewLifecycleOwner also removes it when the view is destroyed.
     */
    private fun handleBackPressed() {
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(this.viewLifecycleOwner, backPressedCallback)
    }

    /**
     * Requests fresh feed and group data, clears every field and view state, and hides the sheet.
     * If any step throws, the catch still hides the sheet and resets the navigation, but the steps
     * after the failure are skipped.
     */
    private fun closeCurrentScreen() {
        Util.hideSoftKeyboard(requireContext(), requireView().findViewById<EditText>(R.id.etGroupName))

        try {

            feedViewModel.sendGetRecentGroupFeedsRequestToServer("")
            groupImageUri = null
            requireView().findViewById<MaterialButton>(R.id.btnDeleteGroup).visibility = View.GONE
            totalMembersOfGroup = 0
            val locInfo = searchResultViewModel.getLastLocationValues()
            feedViewModel.sendGetUserGroupsInfoRequestToServer(locInfo.curCenter.latitude.toFloat(),locInfo.curCenter.longitude.toFloat())
            // In edit mode this also reloads the edited group and sets the flags that make the
            // group screens refresh.
            if(isEditMode) {
                feedViewModel.sendGetGroupInfoRequestToServer(groupId)
                feedViewModel.sendGetUserGroupMappingRequestToServer()
                feedViewModel.setInitUserGroupMapping(true)
                feedViewModel.setInitSelectedGroupFeed(true)
                feedViewModel.setInitGroupsInfo(true)
                feedViewModel.setInitInvitationGroupClick(false)
                feedViewModel.setInitInvitationDetailsClick("")
            }
            // Cleared after the refresh above (its observer resets isEditMode), so the next opening starts in create mode.
            feedViewModel.setInitEditGroupScreen(false)

            requireView().findViewById<ConstraintLayout>(R.id.noLocationSelectedLayout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.noLocationSelectedLayout).isEnabled = true
            requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).isEnabled = true
            requireView().findViewById<ConstraintLayout>(R.id.locationSelectedLayout).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.groupImageLayout).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.etGroupName).text?.clear()
            requireView().findViewById<EditText>(R.id.etGroupDescription).text?.clear()
            groupTypeSpinner.setSelection(0)
            tags = ""
            // This also removes the tag input. The next initCreateGroup or edit observer adds it
            // again through addEditTextinFlexBoxLayout.
            tagsFlexBoxLayout.removeAllViews()
            tagsFlexBoxLayout.removeAllViewsInLayout()
            locationJson = ""

            hideSoftKeyboard(requireView().findViewById<EditText>(R.id.etGroupName))

            Util.hideBottomSheet(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
            // If handleBackPressed never ran, this throws for the uninitialized property. The
            // catch then repeats the sheet and navigation calls just made.
            backPressedCallback.remove()
        } catch (e: Exception) {
            Util.hideBottomSheet(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
        }

    }

    /**
     * Without camera permission this call only requests it and shows no sheet. The user must tap
     * the tile again, and camera permission is asked for even when the gallery is wanted.
     */
    private fun showPhotoSourceSelectionBottomSheetDialog() {
        if(!permissionsManager.hasCameraPermission()) {
            permissionsManager.requestCameraPermission()
        } else {
            val view = layoutInflater.inflate(R.layout.select_photo_options, null)
            val dialog = BottomSheetDialog(requireContext(),R.style.BottomSheetDialog)
            dialog.setContentView(view)

            view.findViewById<TextView>(R.id.tvTakePhoto).setOnClickListener{
                dialog.dismiss()
                // The captured bitmap comes back in the takePictureContract callback.
                takePictureContract.launch(0)
            }
            view.findViewById<TextView>(R.id.tvGallery).setOnClickListener{
                dialog.dismiss()
                // GetContent opens content of the given MIME type, and the chosen Uri comes back
                // in pickImages.
                pickImages.launch("image/*")
            }
            view.findViewById<TextView>(R.id.tvCancel).setOnClickListener{
                dialog.dismiss()
            }
            dialog.setCancelable(false)
            dialog.show()
        }

    }

    // ------------- Take Picture Functionality -------------------------
    private val takePictureContract =
        registerForActivityResult(TakePicture()) { bitmap: Bitmap? ->
            if (bitmap != null) {
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
            val byteArray = bytes.toByteArray()
            val bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).isEnabled = false
            requireView().findViewById<FrameLayout>(R.id.groupImageLayout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).visibility = View.GONE
            // Stores the bitmap's Uri in groupImageUri so that createImageData can read the bytes
            // when the group is created.
            val bitmapUri = BitmapUtils.getBitmapUri(requireContext(),bitmap)
            requireView().findViewById<ImageView>(R.id.ivGroupImage).setImageURI(bitmapUri)
            groupImageUri = bitmapUri
            }

        }

    // ----- Pick Images from Gallery

    private val pickImages =  registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        // Call this after the user has selected an image
        if(uri != null) {
            val byteArray = createImageData(uri)
            if(byteArray != null) {
                val bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).isEnabled = false
                requireView().findViewById<FrameLayout>(R.id.groupImageLayout).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivGroupImage).setImageURI(uri)
                groupImageUri = uri
            }
        }

    }

    private fun launchGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // request code for the gallery image result
        startActivityForResult(intent, Util._PICK_IMAGE_FOR_CREATE_GROUP_CODE_)
    }

    /**
     * Only RESULT_OK results are handled, and cancelled pickers change nothing. The image code
     * shows the picked Uri, and the location code updates the label and JSON separately.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Util._PICK_IMAGE_FOR_CREATE_GROUP_CODE_) {
                val fileUri = data?.data
                if(fileUri != null) {
                        requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).isEnabled = false
                        requireView().findViewById<FrameLayout>(R.id.groupImageLayout).visibility = View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.noGroupImageLayout).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.ivGroupImage).setImageURI(fileUri)
                        groupImageUri = fileUri

                }
            } else if(requestCode == Util._PICK_LOCATION_FOR_CREATE_GROUP_CODE_) {

                // The display text and the location JSON are separate extras. If LOCATION_JS is
                // missing, the label changes but locationJson keeps its previous value.
                val locationText = data?.getStringExtra("LOCATION")
                if(!locationText.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvSelectedLocation).text = locationText
                    requireView().findViewById<ConstraintLayout>(R.id.noLocationSelectedLayout).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.locationSelectedLayout).visibility = View.VISIBLE

                }
                val locationJsonString = data?.getStringExtra("LOCATION_JS")
                if (!locationJsonString.isNullOrEmpty()) {
                    val locationJson = Util.convertStringToJson(locationJsonString)
                    // Normalizes the picked location through the same ViewModel builder that
                    // getUserLocation uses, so both paths send the same format.
                    this.locationJson = feedViewModel.createLocationJsonForNewFeed(locationJson)
                }
            }
        }
    }
}
