/*
 * Lets the user pick one or several device images from the MediaStore and passes their content
 * URIs on. onCreate queries image IDs newest first into one cursor that stays open, and
 * fetchGalleryImages turns up to 59 rows per call into GalleryPhoto entries in allImages, the list
 * the grid adapter shows. A scroll listener pulls the next batch when the user nears the end.
 * Adapter callbacks keep selectedPhotos and each entry's selectedFlag in step, in single or
 * multi-select mode as set by the launching intent. Next either returns the URIs to the caller or
 * starts AddPhotosActivity, closing the cursor and reopening it past the loaded rows if this
 * screen stays open.
 */
package com.garverel.farwide.screens.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.GalleryPhotosAdapter

import timber.log.Timber

class PhotoPickerActivity : AppCompatActivity() {

    /**
     * Grid data shared with the adapter. Entries are nullable because loadMore appends a null
     * entry while the next batch is pending, so the size can exceed the number of real photos by
     * one.
     */
    private var allImages = ArrayList<GalleryPhoto?>()
    private lateinit var galleryPhotosRecyclerAdapter: GalleryPhotosAdapter
    /**
     * Read from the isMultiSelectionEnabled extra; it chooses between the toggle-based
     * multi-select path and the single-selection path in the click callback.
     */
    private var isAlbum: Boolean = false
    /**
     * When true, Next returns the selection to the caller instead of opening AddPhotosActivity.
     */
    private var isCreatingFeed: Boolean = false
    /**
     * Selected content URIs as strings, in the order picked; in single mode it holds at most one
     * entry.
     */
    private var selectedPhotos: MutableList<String> = ArrayList()
    private lateinit var galleryPhotosRecycler: RecyclerView
    /**
     * Set while a delayed batch load is pending, so repeated scroll events queue only one load.
     */
    private var isLoading = false
    private var photoCursor: Cursor? = null
    private lateinit var uri: Uri
    private lateinit var projection: Array<String>
    private lateinit var ivImagePreview: ImageView
    /**
     * One-shot flag that the first scroll event uses to seed prevPos and prevSelectedImageView
     * with the first grid item.
     */
    private var setDefaultSelection = true
    private lateinit var tvFooterCaption: TextView
    /**
     * Position and view of the current single-mode pick, so the next pick can clear its flag and
     * overlay.
     */
    private var prevPos = 0
    private var prevSelectedImageView: ImageView? = null
    private var photoCollectionType = ""

    /**
     * Becomes false when the cursor is missing, empty or exhausted, which stops both
     * fetchGalleryImages and scroll-triggered loading.
     */
    private var photosAvailable = true

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_picker)

        isAlbum = intent.getBooleanExtra("isMultiSelectionEnabled", false)
        isCreatingFeed = intent.getBooleanExtra("selectPhotosForFeed", false)

        setTitleBarLayout()
        ivImagePreview = findViewById(R.id.ivImagePreview)

        //extract all media data
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The sort column is always the first projection entry, which reopenPhotoCursor relies on.
        // _ID must stay at index 1 because fetchGalleryImages reads it by index. Without the read
        // permission no query is made and the cursor stays null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection = arrayOf(MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID)
            photoCursor = if (checkSelfPermission()) applicationContext.contentResolver.query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC") else null
        } else {
            projection = arrayOf(MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID)
            photoCursor = if (checkSelfPermission()) applicationContext.contentResolver.query(uri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC") else null
        }

        tvFooterCaption = findViewById(R.id.tvFooterCaption)
        val mNextButton = findViewById<TextView>(R.id.tvNextButton)
        val mCancelButton = findViewById<TextView>(R.id.tvCancelButton)

        // A null or empty cursor marks the gallery as exhausted before any fetch; otherwise the
        // cursor is placed on the newest row, where the first batch starts.
        if((photoCursor?.count ?: 0) > 0) {
            photoCursor?.moveToFirst()
        } else {
            photosAvailable = false
        }
        // When permission is missing, the first batch is loaded later from
        // onRequestPermissionsResult instead.
        if (!checkSelfPermission()) {
            requestPermission()
        } else {
            fetchGalleryImages()
        }

        val gridLayoutManager = GridLayoutManager(this, 3)
        galleryPhotosRecycler = findViewById(R.id.galleryPhotosRecycler)
        galleryPhotosRecycler.layoutManager = gridLayoutManager

        // The first callback handles taps on a grid item. The second receives a selection state
        // and adds or removes that item's URI.
        galleryPhotosRecyclerAdapter = GalleryPhotosAdapter(this, allImages, isAlbum, { clickedImgUri, clickedImgView, position ->
            if(isAlbum) {
                togglePhotoSelection(clickedImgUri, clickedImgView, position)
            } else {
                // Single mode moves the overlay and selectedFlag from the previous pick to this
                // one and replaces the selection, so only one URI remains. Tapping position 4
                // after position 0 clears the flag at 0, sets it at 4 and leaves prevPos at 4.
                val imageView = clickedImgView.findViewById<ImageView>(R.id.ivPhoto)
                prevSelectedImageView?.foreground = null
                imageView.foreground = ContextCompat.getDrawable(this, R.drawable.image_overlay)
                ivImagePreview.setImageURI(clickedImgUri)
                selectedPhotos.clear()
                selectedPhotos.add(clickedImgUri.toString())
                allImages[prevPos]?.selectedFlag = false
                allImages[position]?.selectedFlag = true
                prevPos = position
                prevSelectedImageView = imageView
            }

        }, { clickedImgUri, clickedImageView, position, isSelected ->
            ivImagePreview.setImageURI(clickedImgUri)

            val imageView = clickedImageView.findViewById<ImageView>(R.id.ivPhoto)
            if(isSelected) {
                imageView.foreground = ContextCompat.getDrawable(this, R.drawable.image_overlay)
                allImages[position]?.selectedFlag = true
                // Adding on select and removing on deselect keeps selectedPhotos matching the
                // entries whose selectedFlag is true.
                selectedPhotos.add(allImages[position]?.uri.toString())
            } else {
                imageView.foreground = null
                allImages[position]?.selectedFlag = false
                selectedPhotos.remove(allImages[position]?.uri.toString())
            }
        })

        galleryPhotosRecycler.adapter = galleryPhotosRecyclerAdapter
        initScrollListener()

        mNextButton.setOnClickListener {
            if(selectedPhotos.isEmpty()) {
                showAlertDialog("No Photos Selected", "Please select photos " +
                        "to upload.")
            } else {
                if(isCreatingFeed) {
                    // The launching intent is reused as the result, so its own extras travel back
                    // along with selectedPhotos.
                    val resultIntent = intent
                    resultIntent.putExtra("selectedPhotos", selectedPhotos.toTypedArray())
                    photoCursor?.close()
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                } else {
                    val intent = Intent(applicationContext, AddPhotosActivity::class.java)
                    intent.putExtra("selectedPhotos", selectedPhotos.toTypedArray())
                    intent.putExtra("isMultiSelectionEnabled", isAlbum)
                    // The cursor is closed while the next screen runs; onActivityResult reopens it
                    // if this activity stays open.
                    photoCursor?.close()
                    startActivityForResult(intent, Util._ADD_PHOTOS_REQUEST_CODE)
                }
            }
        }

        mCancelButton.setOnClickListener {
            photoCursor?.close()
            finish()
        }
    }

    private fun showAlertDialog(strTitle: String, strMessage: String) {
        // The dialog is non-cancelable, so only its OK button dismisses it. Nothing is shown once
        // the activity is finishing or destroyed.
        if(!isFinishing && !isDestroyed) {
            val builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(strTitle)
            builder.setMessage(strMessage)
            builder.setNeutralButton(android.R.string.ok){ dialog, _ ->
                dialog.cancel()
            }
            val alertDialog: android.app.AlertDialog = builder.create()
            alertDialog.setCancelable(false)
            alertDialog.show()
        }
    }

    /**
     * Builds a dialog with a centered title and message. After show(), it stretches the OK button
     * with weight 1 and 100 px side margins and hides the button bar's child at index 1. The
     * button exists only after show(), so these layout steps must come after it.
     */
    private fun showAlert(strTitle: String, strMessage: String) {
        val builder = AlertDialog.Builder(this)

        val spanTitle = SpannableString(strTitle)
        spanTitle.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0,
            spanTitle.length,
            0
        )

        builder.setTitle(spanTitle)

        val spanMessage = SpannableString(strMessage)
        spanMessage.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0,
            spanMessage.length,
            0
        )

        builder.setMessage(spanMessage)
        builder.setCancelable(true)
        builder.setNeutralButton(android.R.string.ok, { dialog, _ ->
            dialog.cancel()
        })
        val alertDialog = builder.create()
        alertDialog.show()
        val neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)

        val neutralButtonLL = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        neutralButtonLL.weight = 1f
        neutralButtonLL.gravity = Gravity.CENTER
        neutralButtonLL.setMargins(100, 0, 100, 0)

        neutralButton.layoutParams = neutralButtonLL
        val parent = neutralButton.parent as LinearLayout
        val leftSpacer: View = parent.getChildAt(1)
        leftSpacer.visibility = View.GONE

    }

    /**
     * Multi-select tap: previews the image and flips the item's toggle button. This method does
     * not change selectedPhotos itself.
     */
    private fun togglePhotoSelection(clickedImgUri: Uri, clickedImgView: View, pos: Int) {
        ivImagePreview.setImageURI(clickedImgUri)

        val selectionToggle = clickedImgView.findViewById<ToggleButton>(R.id.selectionToggle)
        selectionToggle.isChecked = !selectionToggle.isChecked
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Stops further scroll callbacks and releases the cursor.
     */
    override fun onDestroy() {
        super.onDestroy()
        galleryPhotosRecycler.clearOnScrollListeners()
        photoCursor?.close()
    }

    private fun requestPermission() {
        // The request code must match the one checked in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 6036)
    }

    private fun checkSelfPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * On a grant, the cursor is queried again from row 0 and the first batch is loaded. An empty
     * results array, as from a cancelled request, changes nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == 6036) {
            if(grantResults.isNotEmpty()) {
                val readPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if(readPermissionGranted) {
                    reopenPhotoCursor(0)
                    fetchGalleryImages()
                    galleryPhotosRecyclerAdapter.notifyDataSetChanged()
                }
                else {
                    Toast.makeText(this, "Permission Denied! Cannot load images.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Adds up to 59 photos per call, because count reaches 60 on the sixtieth pass and breaks
     * before reading. Each URI is the images collection URI with the row's _ID appended. The
     * cursor advances only after a successful read. A failed read is logged and still counts
     * toward the limit.
     */
    private fun fetchGalleryImages() {
        if(photoCursor == null || photoCursor!!.isClosed) {
            return
        }
        var count = 0
        while(photosAvailable) {
            count++
            if(count >= 60) {
                break
            }
            //set uri id
            try {
                val id = photoCursor?.getLong(1)
                if (id != null) {
                    val contentUri = Uri.withAppendedPath(uri, "$id")
                    allImages.add(GalleryPhoto(contentUri, false))
                    photosAvailable = photoCursor?.moveToNext() ?: false
                }
            } catch (exception: Exception) {
                Timber.e("%s", exception.message)
            }
        }
    }

    /**
     * Re-queries with the same projection and sort, then jumps to startRow. moveToPosition returns
     * false when startRow is past the last row, which ends further loading.
     */
    private fun reopenPhotoCursor(startRow: Int) {
        photoCursor?.close()
        photoCursor = applicationContext.contentResolver.query(uri, projection, null, null, projection[0] + " DESC")
        photosAvailable = photoCursor?.moveToPosition(startRow) ?: false
    }

    private fun initScrollListener() {
        galleryPhotosRecycler.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val mLayoutManager:GridLayoutManager? = recyclerView.layoutManager as GridLayoutManager?

                if(setDefaultSelection) {
                    setDefaultSelection = false
                    val count:Int = recyclerView.adapter?.itemCount  ?: 0
                    if(count > 0) {
                        prevPos = 0
                        prevSelectedImageView = recyclerView[0].findViewById<ImageView>(R.id.ivPhoto)
                    }
                }

                // Loading starts once the last fully visible position is within 10 of the list
                // end. With 59 photos loaded, reaching position 49 triggers it. isLoading blocks
                // repeats until the delayed load finishes.
                if(!isLoading && photosAvailable) {
                    if (mLayoutManager != null &&
                            mLayoutManager.findLastCompletelyVisibleItemPosition() >=
                            allImages.size - 10) {
                        loadMore()
                        isLoading = true
                    }
                }
            }
        })
    }

    private fun loadMore() {
        if(isDestroyed) return
        try {
            // The null entry is added and announced first, so the grid shows an extra row while
            // the load waits.
            allImages.add(null)
            galleryPhotosRecyclerAdapter.notifyItemInserted(allImages.size - 1)

            val handler = Handler()
            // Runs after 2000 ms on the looper of the thread that created the Handler. The
            // placeholder is removed before fetching so new photos follow the last real one.
            // notifyItemRemoved uses the new size, which equals the removed index.
            handler.postDelayed( {
                //remove loading
                try {
                    allImages.removeAt(allImages.size - 1)
                    galleryPhotosRecyclerAdapter.notifyItemRemoved(allImages.size)

                    fetchGalleryImages()
                    galleryPhotosRecyclerAdapter.notifyDataSetChanged()
                    isLoading = false
                } catch (exception: Exception) {
                }

            }, 2000)
        } catch (exception: Exception) {
            Timber.e("%s", exception.message)
        }
    }

    /**
     * Replaces the action bar contents with the custom title bar layout; nothing happens if there
     * is no support action bar.
     */
    private fun setTitleBarLayout() {
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setDisplayShowCustomEnabled(true)
            setCustomView(R.layout.farwide_title_bar_layout)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A finishActivityFlag from AddPhotosActivity ends this screen too, reporting photoAdded
        // on the launching intent.
        if(requestCode == Util._ADD_PHOTOS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val finishActivityFlag: Boolean = data?.getBooleanExtra("finishActivityFlag", false) ?: false
            if(finishActivityFlag) {
                //Add photo is successful, now it is time to exit activity
                intent.putExtra("photoAdded", true)
                setResult(Activity.RESULT_OK, intent)
                finish()
                return
            }
        }
        // If this activity stays open and its cursor was closed before AddPhotosActivity started,
        // loading resumes after the rows already shown. With 118 photos loaded, the cursor reopens
        // at row 118, the 119th image. The null placeholder is excluded from the count.
        if(requestCode == Util._ADD_PHOTOS_REQUEST_CODE && !isFinishing && photoCursor?.isClosed == true) {
            reopenPhotoCursor(allImages.count { it != null })
        }
    }
}
