/*
 * Loads a photo from the "picUri" intent extra, shows it, and offers a horizontal list of filter
 * thumbnails built from the loaded bitmap. setBitmapFromUri has to run before
 * initializeFiltersList, because the thumbnails are scaled from originalImage. Tapping a thumbnail
 * applies its filter to a fresh copy of originalImage and moves the selection flag. Crop sends the
 * filtered image to the cropper, and its result reloads all bitmaps through setBitmapFromUri. Next
 * saves filteredImage to a URI, hands it to Util state as an edited or newly selected photo, and
 * finishes.
 */
package com.garverel.farwide.screens.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.BitmapUtils
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.PhotoFiltersListAdapter
import com.theartofdev.edmodo.cropper.CropImage
import com.zomato.photofilters.FilterPack
import com.zomato.photofilters.utils.ThumbnailItem
import com.zomato.photofilters.utils.ThumbnailsManager

import java.io.FileNotFoundException

class PhotoFilterActivity : AppCompatActivity() {
    private var uriPic: Uri? = null
    private var originalImage: Bitmap? = null
    private var filteredImage: Bitmap? = null
    private var finalImage: Bitmap? = null
    private lateinit var filtersRecycler: RecyclerView
    private val filtersList = ArrayList<PhotoFilterThumbNail>()
    /**
     * Stays -1 unless the "picPos" extra is present; any value above -1 makes Next write
     * Util.editedPhotoUri instead of replacing the selected list.
     */
    private var editPhotoPos = -1
    /**
     * Index into filtersList of the entry now flagged selected; -1 until initializeFiltersList
     * marks the "None" entry at 0.
     */
    private var prevSelectedFilterPos = -1
    private lateinit var tvNext: TextView
    private lateinit var ivSelectedPhoto: ImageView
    private lateinit var ivCropImage: ImageView
    private lateinit var ivShowFliters: ImageView
    private lateinit var ivCloseButton: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        // Loaded before any filter's processFilter runs, here and in initializeFiltersList.
        System.loadLibrary("NativeImageProcessor")
        setContentView(R.layout.activity_photo_filter)
        filtersRecycler = findViewById(R.id.filtersRecycler)
        tvNext = findViewById(R.id.tvNext)
        ivSelectedPhoto = findViewById(R.id.ivSelectedPhoto)
        ivCropImage = findViewById(R.id.ivCropImage)
        ivShowFliters = findViewById(R.id.ivShowFliters)
        ivCloseButton = findViewById(R.id.ivCloseButton)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        filtersRecycler.layoutManager = layoutManager
        filtersRecycler.adapter = PhotoFiltersListAdapter(this, filtersList
        ) { filterDetails, position ->
            if (originalImage != null) {
                try {
                    originalImage?.let {
                        // Each tap filters a mutable copy of the unfiltered bitmap, so filters
                        // don't stack: tapping A and then B shows only B.
                        filteredImage = it.copy(Bitmap.Config.ARGB_8888, true)
                        // The "None" entry has a null filter, so the plain copy is shown.
                        if (filterDetails.filter != null)
                            filteredImage = filterDetails.filter?.processFilter(filteredImage)
                        ivSelectedPhoto.setImageBitmap(filteredImage)
                        // The range check skips clearing when nothing was selected before.
                        if (prevSelectedFilterPos > -1 && prevSelectedFilterPos < filtersList.size)
                            filtersList[prevSelectedFilterPos].isSelected = false
                        filtersList[position].isSelected = true
                        filtersRecycler.adapter?.notifyDataSetChanged()
                        prevSelectedFilterPos = position
                    }
                } catch (e: Exception) {

                }
            }
        }
        tvNext.setOnClickListener {
            filteredImage?.let {
                // If no URI comes back, no result is set, but the activity still finishes.
                BitmapUtils.getBitmapUri(this, it)?.let { uri ->
                    if (editPhotoPos > -1) {
                        Util.editedPhotoUri = uri.toString()
                    } else {
                        val photoVideoInfo = GalleryPhotoVideoInfo(Util.MEDIA_TYPE_IMAGE,uri)
                        Util.setSelectedPhotoVideosList(arrayListOf(photoVideoInfo))
                    }
                    // Returns the launching intent unchanged as the result data.
                    setResult(Activity.RESULT_OK,intent)
                }
                finish()
            }
        }
        if(intent.hasExtra("picPos"))
            editPhotoPos = intent.getIntExtra("picPos",-1)
        val uri = intent.getStringExtra("picUri")
        // A rotation of 0 makes setBitmapFromUri call Util.rotateImageIfRequired; any other value
        // keeps the decoded bitmap as it is.
        val rotation = intent.getIntExtra("rotation",0)
        if (!uri.isNullOrEmpty())
            uriPic = Uri.parse(uri)
        uriPic?.let {
            uriPic?.let {
                ivSelectedPhoto.setImageBitmap(setBitmapFromUri(it,rotation))
            }
            initializeFiltersList()
            ivSelectedPhoto.setOnClickListener { }
        }
        ivCropImage.setOnClickListener {
            filteredImage?.let {
                CropImage.activity(BitmapUtils.getBitmapUri(this, it))
                        .start(this)
            }
        }
        ivShowFliters.setOnClickListener {
            if (filtersRecycler.visibility == View.VISIBLE)
            {
                filtersRecycler.visibility = View.GONE
                ivShowFliters.setImageResource(R.drawable.cam_filter)
            }
            else
            {
                filtersRecycler.visibility = View.VISIBLE
                ivShowFliters.setImageResource(R.drawable.cam_filter_active)
            }
        }
        ivCloseButton.setOnClickListener {
            finish()
        }
    }
    /**
     * Thumbnails are fixed at 100x100 pixels and are scaled without filtering.
     */
    private fun initializeFiltersList() {
        val sizeIcon = 100
        val thumbImage = originalImage?.let { Bitmap.createScaledBitmap(it, sizeIcon, sizeIcon, false) }
        ThumbnailsManager.clearThumbs()
        val filters = FilterPack.getFilterPack(this)
        var i = 0
        val n = filters.size
        while (i < n) {
            val tI = ThumbnailItem()
            tI.image = thumbImage
            tI.image = tI.filter.processFilter(tI.image)
            tI.filter = filters[i]
            tI.filterName = filters[i].name
            ThumbnailsManager.addThumb(tI)
            i++
        }
        // Processed thumbnails are added after the "None" entry, so a filter's list position is
        // its processed index plus one.
        val processedThumbs = ThumbnailsManager.processThumbs(this) as ArrayList<ThumbnailItem>
        // "None" entry shows the unfiltered image and is selected first
        val tI = ThumbnailItem()
        tI.filter = null
        tI.filterName = "None"
        tI.image = thumbImage
        // "None" starts out selected, which matches the unfiltered image shown first.
        prevSelectedFilterPos = 0
        filtersList.add(PhotoFilterThumbNail(tI,true))
        for (filter in processedThumbs)
            filtersList.add(PhotoFilterThumbNail(filter, false))
    }

    private fun setBitmapFromUri(uri: Uri, rotation: Int): Bitmap? {
        try {
            var originalBitmap: Bitmap? = null

            // use closes the input stream once decoding ends.
            val temp = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }

            originalBitmap = if (rotation == 0) {
                Util.rotateImageIfRequired(this, temp, uri)
            } else {
                temp
            }

            // All three fields point to the same bitmap, so any filter applied before is dropped
            // on reload.
            originalImage = originalBitmap
            filteredImage = originalBitmap
            finalImage = originalBitmap
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        // When the file isn't found, the previous originalImage comes back unchanged.
        return originalImage
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode)
        {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = result.uri
                    // Passing 0 lets rotateImageIfRequired run on the cropped file; the filter
                    // thumbnails are not rebuilt and still show the earlier image.
                    ivSelectedPhoto.setImageBitmap(setBitmapFromUri(resultUri,0))
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = result.error
                }
            }
        }
    }
}
