/*
 * Shows a swipeable pager of feed media inside a bottom sheet and opens a video player when a
 * video entry is tapped. It is fed by two lists on the activity-scoped FeedViewModel: a list of
 * image address strings, which is turned into photo entries, and a list of media JSON objects,
 * which is used as is. When either list arrives non-empty, the fragment re-registers its back
 * handler, expands the sheet with swiping off, refills feedMediaList, refreshes the adapter and
 * jumps to the selected position. Both the system back press and the back icon hide the sheet and
 * switch the bottom navigation to the feeds sheet.
 */
package com.garverel.farwide.screens.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.adapters.FeedAlbumSliderAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class FeedImagesFragment: Fragment() {
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var backPressedCallback: OnBackPressedCallback
    private lateinit var feedImagesViewPager: ViewPager2
    private lateinit var ivBackButton: ImageView
    private lateinit var tvTitle: TextView
    /**
     * Filled only by the string-list path, where it is used for the bounds check and the title
     * count.
     */
    private var feedImagesList: ArrayList<String> = ArrayList<String>()
    /**
     * The same list instance is handed to the adapter, so it is only cleared and refilled in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    private var feedMediaList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private var clickedImagePos = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feed_images, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so this fragment gets the same view model instance as other
        // screens in that activity.
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)

        feedImagesViewPager = view.findViewById(R.id.feedImagesViewPager)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        tvTitle = view.findViewById(R.id.tvTitle)

        // Tap routing works like this: an entry with no "type" opens the player by "video_id", and
        // an entry of type "V" opens it by "url". For example, {"type":"V","url":"x"} starts
        // VideoPlayerActivity with extra video_url = "x". An entry of any other type does nothing.
        feedImagesViewPager.adapter = FeedAlbumSliderAdapter(requireContext(), feedMediaList, false, true, null) { mediaData ->
            // Check the type or media id
            val type = Util.getStringFromJsonObject(mediaData, "type")
            if(type.isEmpty()) {
                // Should be the regular Video, open VideoPlayerActivity
                val videoId = Util.getStringFromJsonObject(mediaData, "video_id")
                // An untyped entry without a video_id, such as a plain photo, does nothing on tap.
                if(videoId.isNotEmpty()) {
                    val videoPlayerIntent = Intent(context, VideoPlayerActivity::class.java)
                    videoPlayerIntent.putExtra("video_id", videoId)
                    startActivity(videoPlayerIntent)
                }
            } else {
                if(type.contentEquals("V")) {
                    val videoUrl = Util.getStringFromJsonObject(mediaData, "url")
                    val videoPlayerIntent = Intent(context, VideoPlayerActivity::class.java)
                    videoPlayerIntent.putExtra("video_url", videoUrl)
                    startActivity(videoPlayerIntent)
                }
            }
        }

        feedViewModel.getFeedImagesList().observe(viewLifecycleOwner, object: Observer<ArrayList<String>> {
            override fun onChanged(value: ArrayList<String>?) {
                // Null or empty emissions are ignored, so the sheet keeps whatever it showed
                // before.
                if(value != null && value.isNotEmpty()) {
                    // The back handler is registered before the sheet opens, so a back press
                    // closes this screen.
                    handleBackPressed()
                    val feedImagesBottomSheet = Util.getVal(Util.FarwideBottomSheets.FEED_IMAGES_BOTTOMSHEET.sheetName)
                    // If no sheet is stored under this name, nothing is updated, including the
                    // lists.
                    if(feedImagesBottomSheet != null) {
                        val feedImagesFragBs = feedImagesBottomSheet as CustomBottomSheet
                        feedImagesFragBs.setSwipeEnabled(false)
                        feedImagesFragBs.setState(BottomSheetBehavior.STATE_EXPANDED)
                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_IMAGES_BOTTOMSHEET.sheetName)
                        feedImagesList.clear()
                        feedImagesList.addAll(value)
                        // The pager shows feedMediaList, so each image address becomes a photo entry.
                        feedMediaList.clear()
                        // For example, ["a.jpg","b.jpg"] becomes two objects, each holding a
                        // single "feed_photo_url" key.
                        feedMediaList.addAll(value.map { JsonObject(mapOf("feed_photo_url" to JsonPrimitive(it))) })
                        feedImagesViewPager.adapter?.notifyDataSetChanged()
                        val selectedImagePos = feedViewModel.getSelectedImagePos()
                        // The position must be in range. With 3 images, position 1 shows page 2
                        // and the title "2 of 3". Position 3 or -1 leaves the pager and the title
                        // unchanged here.
                        if(selectedImagePos > -1 && selectedImagePos < feedImagesList.size) {
                            feedImagesViewPager.currentItem = selectedImagePos
                            tvTitle.text = "${selectedImagePos + 1} of ${feedImagesList.size}"
                        }
                    }
                }
            }
        })
        // This is the same sequence as the string-list observer, except that the media objects go
        // straight into feedMediaList.
        feedViewModel.getFeedMediaList().observe(viewLifecycleOwner, object: Observer<ArrayList<JsonObject>> {
            override fun onChanged(value: ArrayList<JsonObject>?) {
                if(value != null && value.isNotEmpty()) {
                    handleBackPressed()
                    val feedImagesBottomSheet = Util.getVal(Util.FarwideBottomSheets.FEED_IMAGES_BOTTOMSHEET.sheetName)
                    if(feedImagesBottomSheet != null) {
                        val feedImagesFragBs = feedImagesBottomSheet as CustomBottomSheet
                        feedImagesFragBs.setSwipeEnabled(false)
                        feedImagesFragBs.setState(BottomSheetBehavior.STATE_EXPANDED)
                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_IMAGES_BOTTOMSHEET.sheetName)
                        feedMediaList.clear()
                        feedMediaList.addAll(value)
                        feedImagesViewPager.adapter?.notifyDataSetChanged()
                        val selectedImagePos = feedViewModel.getSelectedImagePos()
                        if(selectedImagePos > -1 && selectedImagePos < feedMediaList.size) {
                            feedImagesViewPager.currentItem = selectedImagePos
                            tvTitle.text = "${selectedImagePos + 1} of ${feedMediaList.size}"
                        }
                    }
                }
            }
        })
        feedImagesViewPager.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Counts from feedMediaList, which both observers fill, so the total matches the
                // pager's item count.
                tvTitle.text = "${position + 1} of ${feedMediaList.size}"
            }
        })
        ivBackButton.setOnClickListener {
            closeCurrentScreen()
        }
    }

    private fun closeCurrentScreen() {
        // backPressedCallback is lateinit. If the back icon is tapped before any list has
        // registered a callback, the access throws, and that exception is swallowed here.
        try {
            backPressedCallback.remove()
        } catch (e: Exception) {
        }
        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_IMAGES_BOTTOMSHEET.sheetName)
        // Hands the bottom navigation back to the feeds navigation sheet.
        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
    }

    private fun handleBackPressed() {
        // Handle back button press of mobile
        if(::backPressedCallback.isInitialized) {
            // Each non-empty emission calls this, so the previous callback is removed first.
            // Otherwise one callback per emission would stay registered.
            backPressedCallback.remove()
        }
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }

        val onBackPressedDispatcher = requireActivity().onBackPressedDispatcher
        // Bound to the view lifecycle, so the dispatcher drops the callback when this fragment's
        // view is destroyed.
        onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

}
