/*
 * Shows the user's saved photos in a horizontal list, either as a flat list of recent photos or as
 * one cover per album; param1 picks the mode. The data comes from the activity-scoped
 * SearchResultViewModel. The add button opens PhotoPickerActivity, and a successful add sets the
 * view model's refresh flag, which the observer turns into a server fetch that refills photosList
 * and refreshes the adapter. Tapping an item opens PhotoSliderDialog, whose deletions come back
 * through onFinishEditDialog. In album mode a second item action confirms, then deletes a whole
 * album on the server. When photosList is empty, a placeholder layout takes the place of the list.
 */
package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.activities.PhotoPickerActivity
import com.garverel.farwide.screens.adapters.UserPhotosPreviewRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

import org.json.JSONObject

import timber.log.Timber

import kotlin.jvm.JvmStatic

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [UserPhotosFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class UserPhotosFragment : Fragment(), PhotoSliderDialog.DialogListener {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * False means a list of recent photos, true means one cover per album. Set in onCreateView
     * from param1 and read by the adapter, the picker, the fetch and the delete paths.
     */
    private var isAlbum = false

    private lateinit var searchResultViewModel: SearchResultViewModel

    private lateinit var userPhotosLayout: ConstraintLayout
    private lateinit var noPhotosLayout: ConstraintLayout
    private lateinit var btnAddPhotoLayout: ConstraintLayout

    private lateinit var ivButtonIcon: ImageView
    private lateinit var tvBtnCaption: TextView
    private lateinit var ivFrameIcon: ImageView
    private lateinit var tvCaption: TextView

    private lateinit var myFarwidePhotosRecycler: RecyclerView
    private lateinit var myFarwidePhotosRecyclerAdapter: UserPhotosPreviewRecyclerAdapter

    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    /**
     * Backs the adapter: in album mode each element is the first photo of one album, and in
     * recents mode each element is one saved photo.
     */
    private var photosList: ArrayList<JsonObject> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to the activity, so the saved-photo map and the refresh flag are shared with
        // other fragments of that activity.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_user_photos, container, false)

        myFarwidePhotosRecycler = view.findViewById(R.id.myFarwidePhotosRecycler)
        userPhotosLayout = view.findViewById(R.id.userPhotosLayout)
        noPhotosLayout = view.findViewById(R.id.noPhotosLayout)
        btnAddPhotoLayout = view.findViewById(R.id.btnAddPhotoLayout)
        ivButtonIcon = view.findViewById(R.id.ivBtnIcon)
        tvBtnCaption = view.findViewById(R.id.tvBtnCaption)
        ivFrameIcon = view.findViewById(R.id.ivFrameIcon)
        tvCaption = view.findViewById(R.id.tvCaption)


        // The cast to LinearLayoutManager is needed to set a horizontal orientation, so the photos
        // scroll sideways.
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        (mLayoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
        myFarwidePhotosRecycler.layoutManager = mLayoutManager

        // A param1 equal to the recents tab title, or a null or empty param1, gives recents mode;
        // any other value gives album mode. Example: param1 equal to
        // getString(R.string.tab_recents) loads the "__home" list.
        if(!param1.isNullOrEmpty()){
            if(param1!!.contentEquals(getString(R.string.tab_recents))){
                val homePhotosList = searchResultViewModel.getSavedPhotosList("__home")
                photosList = ArrayList(homePhotosList.map { it.jsonObject })
                isAlbum = false

                ivButtonIcon.setImageResource(R.drawable.add_photo_camera)
                tvBtnCaption.text = getString(R.string.str_add_photo)
            }else{
                isAlbum = true
                val savedPhotosMap = searchResultViewModel.savedPhotosMap

                ivButtonIcon.setImageResource(R.drawable.add_album)
                tvBtnCaption.text = getString(R.string.str_add_to_album)

                photosList = ArrayList()
                // Each album except the "__home" key adds its first photo as the cover, and empty
                // albums are skipped. An exception on one entry is logged and the loop goes on.
                // Example: a map {__home:[a], trip:[b,c], empty:[]} gives [b].
                if(savedPhotosMap.isNotEmpty()) {
                    for (entry in savedPhotosMap) {
                        try {
                            if (!entry.key.contentEquals("__home")) {
                                if (entry.value.isNotEmpty()) {
                                    photosList.add(entry.value[0].jsonObject)
                                }
                            }
                        }catch(e:Exception){
                            Timber.e("%s", e.message)
                        }
                    }
                }

            }
        }else{
            val homePhotosList = searchResultViewModel.getSavedPhotosList("__home")
            photosList = ArrayList(homePhotosList.map { it.jsonObject })
            isAlbum = false

            ivButtonIcon.setImageResource(R.drawable.add_photo_camera)
            tvBtnCaption.text = getString(R.string.str_add_photo)
        }

        // With no photos the adapter is not built here; a later fetch that finds data builds it.
        if(photosList.isEmpty()){
            showNoPhotoView()
        }else{
            initPhotosRecyclerAdapter()
        }

        // Only a true state starts a fetch, and the flag is set back to false before the request
        // is sent.
        searchResultViewModel.refreshAlbumDataFlag.observe(viewLifecycleOwner, { state ->
            if(state) {
                searchResultViewModel.setRefreshAlbumDataFlag(false)
                fetchMyFarwideSavedDataFromServer()
            }
        })

        // Each add control disables itself to block repeated launches of the picker;
        // onActivityResult enables both again for request code 101.
        noPhotosLayout.setOnClickListener {
            noPhotosLayout.isEnabled=false
            showImagePicker()
        }
        btnAddPhotoLayout.setOnClickListener {
            btnAddPhotoLayout.isEnabled=false
            showImagePicker()
        }

        return view
    }

    /**
     * Switches to the photo layout and builds a new adapter over photosList with two callbacks: a
     * click that opens the photo slider, and a second action that, in album mode only, asks to
     * delete the album.
     */
    private fun initPhotosRecyclerAdapter(){
            noPhotosLayout.visibility = View.GONE
            userPhotosLayout.visibility = View.VISIBLE
            myFarwidePhotosRecyclerAdapter = UserPhotosPreviewRecyclerAdapter(requireContext(), isAlbum, photosList,
                { clickedItem:JsonObject, pos:Int->

                    val strAlbumKey = Util.getStringFromJsonObject(clickedItem, "album_name")
                    // Hides the field of the same name: these are the photos of the album named by
                    // the clicked item, turned into strings for the dialog bundle.
                    val photosList = searchResultViewModel.getSavedPhotosList(strAlbumKey)

                    val listPhotos = photosList.map { it.toString() } as ArrayList<String>

                    val photoSliderDialog = PhotoSliderDialog()
                    val bundle = Bundle()
                    bundle.putStringArrayList("photos", listPhotos)
                    // In album mode the slider starts at the album's first photo; in recents mode
                    // it starts at the clicked position.
                    if(isAlbum)
                        bundle.putInt("selectedPos",0)
                    else
                        bundle.putInt("selectedPos",pos)
                    bundle.putString("type","album")
                    photoSliderDialog.arguments = bundle

                    val fragmentManager = requireActivity().supportFragmentManager
                    val transaction = fragmentManager.beginTransaction()
                    // Any earlier slider tagged "photo_dialog" is removed in the same transaction,
                    // so only one stays open; the transaction also goes onto the back stack.
                    val prevDialog = requireActivity().supportFragmentManager.findFragmentByTag("photo_dialog")
                    if (prevDialog != null) {
                        transaction.remove(prevDialog)
                    }
                    transaction.addToBackStack(null)
                    // Target request code 100 links the dialog back to this fragment, which
                    // implements PhotoSliderDialog.DialogListener and handles onFinishEditDialog.
                    photoSliderDialog.setTargetFragment(this, 100)
                    photoSliderDialog.show(transaction, "photo_dialog")
                }, { clickedItem:JsonObject, pos:Int->
                    if(isAlbum) {
                        val albumName = Util.getStringFromJsonObject(clickedItem, "album_name")
                        showAlert("Delete \"Album\"?", "The album \"$albumName\" will be deleted. This action cannot be undone.",pos)
                    }
                })
            myFarwidePhotosRecycler.adapter = myFarwidePhotosRecyclerAdapter

    }

    /**
     * Requests the user's saved card media and POI data, stores it in the view model, then
     * rebuilds photosList the same way onCreateView does for the current mode. An empty data
     * object leaves both the list and the views unchanged.
     */
    private fun fetchMyFarwideSavedDataFromServer(){
        val payload = mutableMapOf(
            "cmd" to "getSavedCardMediaAndPoiOfUser"
        )

        apiController.post("api", payload,
            "myFarwide"
        ) { result ->
            val resultJson = Util.convertStringToJson(result)
            val dataJson = Util.getJsonObjectFromJsData(resultJson, "data")

            if(dataJson.isNotEmpty()) {
                searchResultViewModel.processAndStoreUserSavedCardMediaAndPoiData(dataJson)
                var localPhotosList: ArrayList<JsonObject> = ArrayList()
                if(isAlbum) {
                    val savedPhotosMap = searchResultViewModel.savedPhotosMap
                    if (savedPhotosMap.isNotEmpty()) {
                        for (entry in savedPhotosMap) {
                            if (!entry.key.contentEquals("__home") && entry.value.isNotEmpty()) {
                                localPhotosList.add(entry.value[0].jsonObject)
                            }
                        }
                    }
                }else{
                    val currentPhotosList = searchResultViewModel.getSavedPhotosList("__home")
                    localPhotosList = ArrayList(currentPhotosList.map { it.jsonObject })
                }

                // Cleared and refilled in place, so the field keeps pointing at the same list
                // object that was given to the adapter when it was built.
                photosList.clear()
                photosList.addAll(localPhotosList)
                // A non-empty result switches from the placeholder to the photo layout; an empty
                // result leaves the current layout as it is.
                if(photosList.isNotEmpty()){
                    noPhotosLayout.visibility = View.GONE
                    userPhotosLayout.visibility = View.VISIBLE
                    if(isAlbum){
                        ivFrameIcon.setImageResource(R.drawable.add_album)
                        tvCaption.text=getString(R.string.str_add_to_album)
                    }else{
                        ivFrameIcon.setImageResource(R.drawable.add_photo_camera)
                        tvCaption.text=getString(R.string.str_add_photo)
                    }
                }

                // Checking the recycler's adapter avoids reading the lateinit adapter field before
                // initPhotosRecyclerAdapter has set it. That case happens when the screen opened
                // with no photos.
                if(myFarwidePhotosRecycler.adapter!=null)
                    myFarwidePhotosRecyclerAdapter.notifyDataSetChanged()
                else
                    initPhotosRecyclerAdapter()

            }
        }
    }

    /**
     * Builds a confirmation dialog that cannot be cancelled; pos is passed to deleteAlbum only
     * when Delete is pressed. Returns early when the fragment is not attached, because the builder
     * and the font lookup need its activity and context.
     */
    private fun showAlert(strTitle:String, strMessage:String, pos:Int){
        if(!isAdded)
            return

        val builder = AlertDialog.Builder(requireActivity())
        val title = TextView(context)
        title.text=strTitle
        title.setPadding(10, 20, 10, 0)
        title.gravity=Gravity.CENTER
        title.textSize=18f
        val opensans_semibold = ResourcesCompat.getFont(requireContext(), R.font.opensans_semibold)
        title.typeface=opensans_semibold
        builder.setCustomTitle(title)

        // The alignment span runs from 0 to the message length, so every line of the message is
        // centered.
        val messageText = SpannableString(strMessage)
        val center = AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
        messageText.setSpan(center, 0, messageText.length, 0);
        builder.setMessage(messageText)

        builder.setCancelable(false)
        builder.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener {
                dlgInterface, _ ->
            dlgInterface.cancel()
        })
        builder.setPositiveButton(R.string.delete, DialogInterface.OnClickListener {
                dlgInterface, _ ->
            dlgInterface.cancel()
            deleteAlbum(pos)
        })
        val alertDialog = builder.create()
        // Button styling waits for the show listener because AlertDialog creates its buttons only
        // when the dialog is shown. Both buttons share one LayoutParams with weight 10 each, so
        // they split the row evenly, with 20-pixel side margins.
        alertDialog.setOnShowListener{ dialog ->
            val context = requireContext()
            val shownDialog = dialog as AlertDialog
            val window = shownDialog.window

            val negativeButton = shownDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val positiveButton = shownDialog.getButton(AlertDialog.BUTTON_POSITIVE)

            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            positiveButton.setTextColor(ContextCompat.getColor(context, R.color.farwideTextColorRed))
            positiveButton.typeface=opensans_semibold
            positiveButton.isAllCaps=false
            negativeButton.isAllCaps=false
            negativeButton.setTextColor(ContextCompat.getColor(context, R.color.farwideBlueColor))
            negativeButton.typeface=opensans_semibold
            layoutParams.setMargins(20,0,20, 0)
            layoutParams.gravity = Gravity.CENTER
            layoutParams.weight = 10f
            negativeButton.layoutParams = layoutParams
            positiveButton.layoutParams = layoutParams
        }
        alertDialog.show()
    }

    /**
     * The item is read before the request and later removed by equality, not by position, so the
     * removal still targets this album even if positions shift while the request is pending.
     */
    private fun deleteAlbum(pos:Int){
        val clickedItemJson = photosList[pos]

        val albumSequence = Util.getStringFromJsonObject(clickedItemJson, "album_seq")
        val payload = mutableMapOf(
            "cmd" to "deleteUserPrivateAlbum",
            "album_seq" to albumSequence
        )

        apiController.post("api_v2", payload, "deleteAlbum") { result ->
            if (result.isNullOrEmpty()) {
                Toast.makeText(context, "The album could not be deleted.", Toast.LENGTH_SHORT).show()
            } else {
                val jsonResult = JSONObject(result)
                // errorCode stays -1 when the key is missing or is not an Int, and only 0 counts
                // as success.
                var errorCode = -1
                try {
                    errorCode = jsonResult.get("errorCode") as Int
                } catch (e: Exception) {
                }

                if (errorCode == 0) {

                    // On success the album leaves both the local list and the view model's album
                    // map; the placeholder appears once the last album is gone.
                    photosList.remove(clickedItemJson)
                    if(photosList.isEmpty()){
                        showNoPhotoView()
                    }
                    searchResultViewModel.removeAlbumDataFromAlbumMap(clickedItemJson)
                    myFarwidePhotosRecyclerAdapter.notifyDataSetChanged()
                } else {
                    val errorMsg = jsonResult.get("errorMsg") as String
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showNoPhotoView(){
        userPhotosLayout.visibility = View.GONE
        noPhotosLayout.visibility = View.VISIBLE

        if(isAlbum){
            ivFrameIcon.setImageResource(R.drawable.add_album)
            tvCaption.text=getString(R.string.str_add_to_album)
        }else{
            ivFrameIcon.setImageResource(R.drawable.add_photo_camera)
            tvCaption.text=getString(R.string.str_add_photo)
        }
    }

    /**
     * Multi-selection is turned on only in album mode; request code 101 sends the result to
     * onActivityResult.
     */
    private fun showImagePicker(){
        val intent = Intent(context, PhotoPickerActivity::class.java)
        intent.putExtra("isMultiSelectionEnabled", isAlbum)
        startActivityForResult(intent, 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both add controls are enabled again for any result code, including cancel. Only
        // RESULT_OK with photoAdded set to true raises the refresh flag, which the observer in
        // onCreateView turns into a fetch.
        if(requestCode==101){
            noPhotosLayout.isEnabled=true
            btnAddPhotoLayout.isEnabled=true

            if(resultCode== Activity.RESULT_OK) {
                val photoAdded = data?.getBooleanExtra("photoAdded", false);
                if (photoAdded == true) {
                    searchResultViewModel.setRefreshAlbumDataFlag(true)
                }
            }
        }
    }

    /**
     * Each entry is one photo written as JSON text. Each is parsed and removed from the view
     * model's map. Album mode then rebuilds every cover from the map, because the deletion may
     * change an album's first photo or empty the album. Recents mode removes only the matching
     * object. An entry that fails to parse is skipped, and an empty set does nothing.
     */
    override fun onFinishEditDialog(deletePhotosPosSet: Set<String>) {
        if(deletePhotosPosSet.isNotEmpty()){
            val json = Json(JsonConfiguration.Stable)
            for (deletedPhotoJson in deletePhotosPosSet) {
                try {
                    val clickedItemJson = json.parseJson(deletedPhotoJson).jsonObject
                    searchResultViewModel.removePhotoDataFromAlbumMap(clickedItemJson)
                    if(isAlbum){
                        photosList.clear()
                        val savedPhotosMap = searchResultViewModel.savedPhotosMap
                        if (savedPhotosMap.isNotEmpty()) {
                            for (entry in savedPhotosMap) {
                                if(entry.value.isNotEmpty()) {
                                    if (!entry.key.contentEquals("__home")) {
                                        photosList.add(entry.value[0].jsonObject)
                                    }
                                }
                            }
                        }
                    }else{
                        photosList.remove(clickedItemJson)
                    }
                }catch (e:Exception){}
            }

            myFarwidePhotosRecyclerAdapter.notifyDataSetChanged()

            if(photosList.isEmpty()){
                showNoPhotoView()
            }
        }
    }

    /**
     * Both values go into the arguments bundle under "param1" and "param2" and are read back in
     * onCreate; param1 picks the display mode.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) : UserPhotosFragment {
                val fragment = UserPhotosFragment()
                val args = Bundle()
                args.putString("param1", param1)
                args.putString("param2", param2)
                fragment.arguments = args
                return fragment
        }
    }
}
