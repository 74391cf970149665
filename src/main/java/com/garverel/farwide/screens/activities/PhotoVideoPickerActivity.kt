/*
 * Lets the user pick photos and videos from the device's shared media store, shown in two
 * three-column grids behind tabs, and hands the picks back to the caller. onCreate checks the
 * storage permission, opens one sorted cursor for images and one for videos, and loads the first
 * batch from each. Scrolling near the end of a grid adds a null placeholder row and, two seconds
 * later, reads the next batch from the same cursor, so each batch resumes where the last one
 * stopped. Photo batches are read on the main thread. Video batches are read on a worker thread
 * and appended on the main thread. Picks from both tabs go into one list that the Next button
 * stores in Util before the screen finishes with RESULT_OK.
 */
package com.garverel.farwide.screens.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.GalleryPhotoVideosRecyclerAdapter

import timber.log.Timber

class PhotoVideoPickerActivity : AppCompatActivity() {
    private lateinit var photoVideoTabLayout: TabLayout
    private lateinit var photoVideoViewSwitcher: ViewSwitcher
    private lateinit var galleryPhotosRecycler: RecyclerView
    private lateinit var galleryVideosRecycler: RecyclerView
    private lateinit var projection: Array<String>
    /**
     * Shared by both grids' scroll listeners: it is set when a batch is queued and cleared once
     * that batch is read, so while either grid is loading, neither grid queues another batch.
     */
    var isLoading = false
    private var photoCursor: Cursor? = null
    private var videoCursor: Cursor? = null
    private lateinit var galleryPhotosRecyclerAdapter: GalleryPhotoVideosRecyclerAdapter
    /**
     * Backing list for the photo grid, handed to its adapter by reference. A null entry is the
     * loading placeholder, and photo rows carry a URI but no bitmap.
     */
    private var galleryImagesList = ArrayList<GalleryPhotoVideoInfo?>()
    /**
     * Picks from both tabs in click order. Its size plus alreadySelectedMediaCount is what the
     * upload limit is checked against.
     */
    private var selectedPhotosVideos = ArrayList<GalleryPhotoVideoInfo>()
    private lateinit var uri: Uri
    private lateinit var uriVideo: Uri
    /**
     * Backing list for the video grid. Rows read on the worker thread are appended here only
     * through runOnUiThread.
     */
    var galleryVideosList = ArrayList<GalleryPhotoVideoInfo?>()
    private lateinit var ivImagePreview: ImageView
    private lateinit var galleryVideosRecyclerAdapter: GalleryPhotoVideosRecyclerAdapter
    private var isAlbum: Boolean = false
    /**
     * Media the caller already holds, so the limit covers those plus the picks made here.
     */
    private var alreadySelectedMediaCount: Int = 0
    private var isCreatingFeed: Boolean = false
    private var prevSelectedImageView: ImageView? = null
    private var prevPos: Int = 0
    /**
     * Shared by both scroll listeners, so only the first scroll event of either grid records the
     * default position and view.
     */
    private var setDefaultSelection: Boolean = true
    private lateinit var tvFooterCaption: TextView
    /**
     * Stays true while the photo cursor has rows not yet read. It turns false when the cursor is
     * null or empty, or when moveToNext finds no further row.
     */
    private var photosAvailable: Boolean = true
    private var videosAvailable: Boolean = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_video_picker)

        tvFooterCaption = findViewById(R.id.tvFooterCaption)
        val tvNextButton: TextView = findViewById(R.id.tvNextButton)
        val tvCancelButton: TextView = findViewById(R.id.tvCancelButton)
        photoVideoTabLayout = findViewById(R.id.photoVideoTabLayout)
        photoVideoViewSwitcher = findViewById(R.id.photoVideoViewSwitcher)
        galleryPhotosRecycler = findViewById(R.id.galleryPhotosRecycler)
        galleryVideosRecycler = findViewById(R.id.galleryVideosRecycler)

        // The three extras set by the caller: multi-selection for the adapters, the feed flag, and
        // the count of media already chosen.
        isAlbum = intent.getBooleanExtra("isMultiSelectionEnabled", false)
        isCreatingFeed = intent.getBooleanExtra("selectPhotosForFeed", false)
        alreadySelectedMediaCount = intent.getIntExtra("currentlySelectedPhotosCount", 0)

        setTitleBarLayout()

        ivImagePreview = findViewById(R.id.ivImagePreview)
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        uriVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        // From Q onward, rows are sorted by DATE_TAKEN and the duration comes from the cursor.
        // Before Q, rows are sorted by DATE_ADDED, and duration and thumbnail are read from the
        // file path in the DATA column. Both sort newest first. Without the storage permission
        // nothing is queried; the screen is recreated once it is granted.
        when {
            // Both cursors stay null here, so the checks below mark photos and videos as
            // unavailable.
            !checkSelfPermission() -> {}
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN)

                photoCursor = applicationContext.contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC"
                )


                // fetchGalleryVideos reads these columns by index: 0 id, 2 size, 3 duration, 4
                // resolution. The order must match it.
                projection = arrayOf(
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATE_TAKEN,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.MediaColumns.DURATION,
                    MediaStore.MediaColumns.RESOLUTION
                )

                videoCursor = applicationContext.contentResolver.query(
                    uriVideo,
                    projection,
                    null,
                    null,
                    MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC"
                )
            }
            else -> {
                projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED)

                photoCursor = applicationContext.contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC"
                )
                // The same index order as the Q branch, plus the file path at index 5, which
                // fetchGalleryVideos uses before Q. Index 3 is not read there, because the
                // duration comes from the file.
                projection = arrayOf(
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATE_ADDED,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.MediaColumns.RESOLUTION,
                    MediaStore.Video.VideoColumns.DATA,
                )

                videoCursor = applicationContext.contentResolver.query(
                    uriVideo,
                    projection,
                    null,
                    null,
                    MediaStore.Video.VideoColumns.DATE_ADDED + " DESC"
                )
            }
        }

        // Both fetch methods read the current row before moving, so the cursor must be placed on
        // its first row here.
        if (photoCursor != null && photoCursor!!.count > 0) {
            photoCursor!!.moveToFirst()
        } else {
            photosAvailable = false
        }

        if (videoCursor != null && videoCursor!!.count > 0) {
            videoCursor!!.count
            videoCursor!!.moveToFirst()
        } else {
            videosAvailable = false
        }

        // ViewSwitcher.showNext wraps between its two children, so each change of tab flips the
        // visible grid.
        photoVideoTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                photoVideoViewSwitcher.showNext()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // No need, ignore.
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // No need, ignore.
            }
        })
        // Without the permission, loading waits for onRequestPermissionsResult, which recreates
        // the screen so that these steps run with it.
        if (!checkSelfPermission()) {
            requestPermission()
        } else {
            // The first photo batch is read before its adapter exists, and the adapter then takes
            // the filled list. Video rows from the worker thread are posted to the main thread,
            // and those posts run only after onCreate returns, by which point
            // initGalleryVideosRecycler has set the video adapter.
            fetchGalleryImages()
            initGalleryPhotosRecycler()
            initScrollListener()
            Thread { fetchGalleryVideos() }.start()
            initGalleryVideosRecycler()
            initVideoScrollListener()
        }

        // The caller reads the picks from Util, not from an extra. The intent that started this
        // screen is sent back unchanged as the result.
        tvNextButton.setOnClickListener {
            if (selectedPhotosVideos.isEmpty()) {
                showAlertDialog(
                    "No Photos/Video Selected",
                    "Please select photos/videos to upload."
                )
            } else {
                Util.setSelectedPhotoVideosList(selectedPhotosVideos)
                photoCursor?.close()
                videoCursor?.close()
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        // No result is set, so the caller receives the default RESULT_CANCELED.
        tvCancelButton.setOnClickListener {
            photoCursor?.close()
            finish()
        }
    }


    /**
     * Called on a worker thread from onCreate and loadMoreVideos. It reads rows from the video
     * cursor's current position and leaves the cursor on the row after the last one read, for the
     * next call.
     */
    fun fetchGalleryVideos() {
        // One retriever serves every row of the batch, and only the pre-Q path uses it.
        val mmr = MediaMetadataRetriever()
        if (videoCursor != null && !videoCursor!!.isClosed) {
            var count = 0
            // Reads the next batch of videos from the cursor
            while (videosAvailable && ++count < 60) {
                try {
                    val id = videoCursor?.getLong(0)
                    val sizeBytes = videoCursor?.getLong(2)
                    val resolution = videoCursor?.getString(4)
                    // A missing resolution becomes an empty string, so the row's info never holds
                    // null there.
                    val resolutionStr = if (resolution.isNullOrEmpty()) "" else resolution
                    val uri: Uri?

                    var bitmap: Bitmap? = null
                    var videoDuration: Int? = 0

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The row's content URI is the collection URI with the numeric id
                        // appended: id 42 gives the video collection URI followed by /42.
                        uri = Uri.withAppendedPath(uriVideo, "" + id)
                        try {
                            videoDuration = videoCursor?.getInt(3)
                            // If the duration read or the thumbnail load throws, bitmap stays null
                            // and the row is skipped below.
                            bitmap = contentResolver.loadThumbnail(uri, Size(640, 380), null)
                        } catch (ex: Exception) {
                        }
                    } else {
                        // Before Q, the file path from the DATA column is parsed into a Uri, and
                        // that Uri is used for both metadata and thumbnail.
                        uri = Uri.parse(videoCursor?.getString(5))
                        if (uri != null) {
                            try {
                                mmr.setDataSource(this, uri)
                                val duration =
                                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                // METADATA_KEY_DURATION comes back as a millisecond string. If it
                                // is null, the duration is null.
                                videoDuration = duration?.toInt()
                                try {
                                    bitmap =
                                        ThumbnailUtils.createVideoThumbnail(
                                            uri.toString(),
                                            MediaStore.Video.Thumbnails.MINI_KIND
                                        )
                                } catch (ex: Exception) {
                                }
                            } catch (ex: Exception) {
                            }
                        }
                    }
                    // A row with no thumbnail is left out of the list, but the cursor still
                    // advances below, so the next batch does not retry it.
                    // The row is added on the main thread, where the grid reads the list.
                    if (bitmap != null) {
                        val videoInfo = GalleryPhotoVideoInfo(
                            Util.MEDIA_TYPE_VIDEO,
                            uri!!,
                            bitmap,
                            false,
                            sizeBytes,
                            videoDuration,
                            resolutionStr
                        )
                        runOnUiThread {
                            galleryVideosList.add(videoInfo)
                            galleryVideosRecyclerAdapter.notifyItemInserted(galleryVideosList.size - 1)
                        }
                    }
                    // When this is false the batch loop ends, and the scroll listener stops asking
                    // for more videos.
                    videosAvailable = videoCursor != null && videoCursor!!.moveToNext()
                } catch (ex: Exception) {
                }
            }
        }
    }


    /**
     * The adapter shares galleryImagesList, so rows appended later appear after a notify call.
     * Clicks go to togglePhotoSelection, and the second callback is ignored.
     */
    private fun initGalleryPhotosRecycler() {
        galleryPhotosRecyclerAdapter =
            GalleryPhotoVideosRecyclerAdapter(this,
                galleryImagesList,
                isAlbum,
                { clickedImgUri, clickedImgView, pos ->
                    togglePhotoSelection(clickedImgUri, clickedImgView, pos)
                }, { _, _, _, _ ->
                })
        val layoutManager = GridLayoutManager(this, 3)
        galleryPhotosRecycler.layoutManager = layoutManager
        galleryPhotosRecycler.adapter = galleryPhotosRecyclerAdapter
    }

    /**
     * The same setup as the photo grid, but bound to galleryVideosList and toggleVideoSelection.
     */
    private fun initGalleryVideosRecycler() {
        galleryVideosRecyclerAdapter =
            GalleryPhotoVideosRecyclerAdapter(this,
                galleryVideosList,
                isAlbum,
                { clickedImgUri, clickedImgView, pos ->
                    toggleVideoSelection(clickedImgUri, clickedImgView, pos)
                },
                { _, _, _, _ ->
                })
        val layoutManager = GridLayoutManager(this, 3)
        galleryVideosRecycler.layoutManager = layoutManager
        galleryVideosRecycler.adapter = galleryVideosRecyclerAdapter
    }


    /**
     * Loads another batch once the last fully visible cell is within ten of the end. With 59
     * videos, the last fully visible position reaching 49 gives 49 >= 59 - 10 and starts a load.
     */
    private fun initVideoScrollListener() {
        galleryVideosRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager: GridLayoutManager? =
                    recyclerView.layoutManager as GridLayoutManager?
                if (setDefaultSelection) {
                    setDefaultSelection = false
                    val listSize = recyclerView.adapter?.itemCount ?: 0
                    if (listSize > 0) {
                        prevPos = 0
                        // recyclerView.get(0) is the first attached child view, not necessarily
                        // adapter position 0 once the grid has scrolled.
                        prevSelectedImageView =
                            recyclerView.get(0)?.findViewById(R.id.ivPhoto)
                    }
                }

                if (!isLoading) {
                    if (videosAvailable && layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() >= galleryVideosList.size - 10) {
                        loadMoreVideos()
                        // isLoading stays true until loadMoreVideos has read the next batch, at
                        // least 2 seconds later. Scroll events in between do not queue another
                        // batch.
                        isLoading = true
                    }
                }
            }
        })
    }

    /**
     * Shows a placeholder row, waits two seconds on the main looper, then reads the next batch on
     * a worker thread. It returns without doing anything once the activity is destroyed.
     */
    private fun loadMoreVideos() {
        // Skips the placeholder and the delayed work when the scroll event arrives after
        // destruction.
        if (isDestroyed) return
        try {
            // Placeholder item while the next batch loads
            galleryVideosList.add(null)
            galleryVideosRecyclerAdapter.notifyItemInserted(galleryVideosList.size - 1)

            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // Rows of a batch still being read may have come in after the placeholder, so
                    // its position is looked up rather than taken from the end.
                    val placeholderPos = galleryVideosList.lastIndexOf(null)
                    galleryVideosList.removeAt(placeholderPos)
                    galleryVideosRecyclerAdapter.notifyItemRemoved(placeholderPos)
                    // Video rows are read on a new thread, so per-row thumbnail and metadata work
                    // stays off the main thread. Photo batches are read directly in loadMore. The
                    // refresh and the reset of isLoading wait until the batch has been read.
                    Thread {
                        fetchGalleryVideos()
                        runOnUiThread {
                            galleryVideosRecyclerAdapter.notifyDataSetChanged()
                            // Cleared only after the whole batch has been read and the grid
                            // refreshed, which reopens loading for both grids.
                            isLoading = false
                        }
                    }.start()
                } catch (ex: Exception) {
                }
            }, 2000)
        } catch (ex: Exception) {
            Timber.e("%s", ex.message)
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed, where showing a dialog would fail.
     * The dialog can be closed only with its OK button.
     */
    private fun showAlertDialog(strTitle: String, strMessage: String) {
        if (!this.isFinishing && !this.isDestroyed) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(strTitle)
            builder.setMessage(strMessage)
            builder.setNeutralButton(
                android.R.string.ok
            ) { dialog, _ ->
                dialog.cancel()
            }
            val alertDialog = builder.create()
            alertDialog.setCancelable(false)
            alertDialog.show()
        }
    }

    /**
     * Unselects a selected photo. Otherwise it selects the photo if there is room under the limit.
     * With 3 already chosen elsewhere and a limit of 10, the seventh pick here brings the total to
     * 10 and the eighth gets the toast. Selecting also shows the photo's URI in the preview and
     * hides the play icon.
     */
    private fun togglePhotoSelection(clickedImgUri: Uri?, clickedImgView: View?, selectedPos: Int) {

        // A placeholder (null) row is never selected. Tapping it falls to the else branch, where
        // the null check stops anything from being added.
        if (galleryImagesList[selectedPos] != null && galleryImagesList[selectedPos]!!.selectedFlag) {
            selectedPhotosVideos.remove(galleryImagesList[selectedPos]!!)
            galleryImagesList[selectedPos]!!.selectedFlag = false
        } else {
            if (alreadySelectedMediaCount + selectedPhotosVideos.size < Util.MAX_FILES_ALLOWED_TO_UPLOAD) {
                if (galleryImagesList[selectedPos] != null) {
                    galleryImagesList[selectedPos]?.selectedFlag = true
                    selectedPhotosVideos.add(galleryImagesList[selectedPos]!!)
                    ivImagePreview.setImageURI(clickedImgUri)
                    val ivPLayButton: ImageView = findViewById(R.id.ivPLayButton)
                    ivPLayButton.visibility = View.GONE
                }
            } else {
                Toast.makeText(this, getString(R.string.str_max_upload), Toast.LENGTH_SHORT).show()
            }
        }

        // The refresh is posted to the grid, so it runs after the current click handling instead
        // of during it.
        galleryPhotosRecycler.post { galleryPhotosRecyclerAdapter.notifyDataSetChanged() }
    }

    /**
     * Works like togglePhotoSelection on the video list, but the preview shows the row's thumbnail
     * bitmap and the play icon is made visible.
     */
    private fun toggleVideoSelection(clickedImgUri: Uri?, clickedImgView: View?, selectedPos: Int) {

        if (galleryVideosList[selectedPos] != null && galleryVideosList[selectedPos]!!.selectedFlag) {
            selectedPhotosVideos.remove(galleryVideosList[selectedPos]!!)
            galleryVideosList[selectedPos]!!.selectedFlag = false
        } else {
            if (alreadySelectedMediaCount + selectedPhotosVideos.size < Util.MAX_FILES_ALLOWED_TO_UPLOAD) {
                if (galleryVideosList[selectedPos] != null) {
                    galleryVideosList[selectedPos]?.selectedFlag = true
                    selectedPhotosVideos.add(galleryVideosList[selectedPos]!!)

                    val ivPLayButton: ImageView = findViewById(R.id.ivPLayButton)
                    ivPLayButton.visibility = View.VISIBLE
                    // A row without a thumbnail leaves the previous preview image in place.
                    galleryVideosList[selectedPos]?.thumbNailBitmap.let {
                        if (it != null)
                            ivImagePreview.setImageBitmap(it)
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.str_max_upload), Toast.LENGTH_SHORT).show()
            }
        }

        galleryVideosRecycler.post { galleryVideosRecyclerAdapter.notifyDataSetChanged() }
    }

    /**
     * Removes the photo grid's scroll listeners and closes the photo cursor.
     */
    override fun onDestroy() {
        super.onDestroy()
        galleryPhotosRecycler.clearOnScrollListeners()
        photoCursor?.close()
    }


    /**
     * The request code 6036 must match the one onRequestPermissionsResult checks.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            6036
        )
    }

    private fun checkSelfPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Granting recreates the activity so that onCreate runs again with the permission. An empty
     * result array, as when the request is interrupted, does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            6036 -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        recreate()
                    } else {
                        Toast.makeText(this, "Permission Denied! Cannot load images.", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Runs on the main thread, both from onCreate and from loadMore's delayed step, and shows its
     * toast on every call. Each batch holds at most 59 rows, and each row gets a content URI and
     * no bitmap.
     */
    private fun fetchGalleryImages() {
        Toast.makeText(this, "Fetching gallery images.", Toast.LENGTH_SHORT).show()

        if (photoCursor != null && !photoCursor!!.isClosed) {
            var count = 0
            // Reads the next batch of photos from the cursor
            while (photosAvailable && ++count < 60) {
                try {
                    val id = photoCursor?.getLong(0)
                    if (id != null) {
                        val uri = Uri.withAppendedPath(this.uri, "" + id)
                        // The selection flag starts false. The media type marks the row as a photo
                        // for the adapter and for whoever reads the picks later.
                        galleryImagesList.add(GalleryPhotoVideoInfo(Util.MEDIA_TYPE_IMAGE, uri, null, false))

                        photosAvailable = photoCursor != null && photoCursor!!.moveToNext()
                    }
                } catch (ex: Exception) {
                    Timber.e("mime exception %s", ex.message)
                }
            }
        }
    }

    /**
     * The photo grid's version of the video scroll listener, with the same ten-row threshold and
     * the same shared flags.
     */
    private fun initScrollListener() {
        galleryPhotosRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager: GridLayoutManager? =
                    recyclerView.layoutManager as GridLayoutManager?
                if (setDefaultSelection) {
                    setDefaultSelection = false
                    val listSize = recyclerView.adapter?.itemCount ?: 0
                    if (listSize > 0) {
                        prevPos = 0
                        prevSelectedImageView =
                            recyclerView.get(0)?.findViewById(R.id.ivPhoto)
                    }
                }

                if (!isLoading) {
                    if (photosAvailable && layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() >= galleryImagesList.size - 10) {
                        loadMore()
                        isLoading = true
                    }
                }
            }
        })
    }

    /**
     * The photo counterpart of loadMoreVideos. Here the batch is read on the main thread inside
     * the delayed step.
     */
    private fun loadMore() {
        if (isDestroyed) return
        try {
            // Placeholder item while the next batch loads
            galleryImagesList.add(null)
            galleryPhotosRecyclerAdapter.notifyItemInserted(galleryImagesList.size - 1)

            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // The placeholder is always the last entry, because photo rows are appended
                    // only on the main thread, inside this same step. After removal, size equals
                    // the placeholder's old index: for example, 60 entries give index 59, which is
                    // then notified as removed.
                    galleryImagesList.removeAt(galleryImagesList.size - 1)
                    galleryPhotosRecyclerAdapter.notifyItemRemoved(galleryImagesList.size)

                    fetchGalleryImages()
                    // Cleared right after the synchronous read, which lets either grid queue its
                    // next batch.
                    galleryPhotosRecyclerAdapter.notifyDataSetChanged()
                    isLoading = false
                } catch (ex: Exception) {
                }
            }, 2000)
        } catch (ex: Exception) {
            Timber.e("%s", ex.message)
        }
    }

    /**
     * Each call is skipped when there is no support action bar.
     */
    private fun setTitleBarLayout() {
        this.supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        this.supportActionBar?.setDisplayShowCustomEnabled(true)
        this.supportActionBar?.setCustomView(R.layout.farwide_title_bar_layout)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an AddPhotosActivity result that carries finishActivityFlag closes this screen. It
        // adds photoAdded to the result.
        if (requestCode == Util._ADD_PHOTOS_REQUEST_CODE && resultCode == Activity.RESULT_OK && data?.getBooleanExtra(
                "finishActivityFlag",
                false
            ) == true
        ) {
            // The flag is added to the intent that started this screen, and that intent is sent
            // back as the result.
            intent.putExtra("photoAdded", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
