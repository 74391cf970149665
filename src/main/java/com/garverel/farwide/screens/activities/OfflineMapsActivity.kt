/*
 * Shows the offline map regions stored by the Mapbox OfflineManager and lets the user open,
 * rename, share, update or delete each one. downloadedRegionList lists all regions and records
 * each region's bounds by index. It then reads every region's status asynchronously to build an
 * OfflineMapPackInfo, which is added to offlineRegionsNames and inflated as a row into
 * llOfflineMaps. Each row is tagged with its region index, and the option sheet, share, rename and
 * delete actions use that index to reach offlineRegions, indexWithBounds or the view model's
 * region list. The shared MapViewModel receives the region array, the names list and flags that
 * steer the map screen after this activity finishes. Returning from the details screen clears the
 * rows and rebuilds them from a fresh listing.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.AlignmentSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.mapview.OfflineMapPackInfo

import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

class OfflineMapsActivity : AppCompatActivity() {
    lateinit var offlineMapsTableLayout: TableLayout
    /**
     * Reset to 0 at the start of every listing.
     */
    private var regionSelected: Int = 0
    /**
     * Key under which a region's display name is stored in its JSON metadata; getRegionName and
     * both rename dialogs must agree on it.
     */
    val JSON_FIELD_REGION_NAME: String = "FIELD_REGION_NAME"
    val JSON_CHARSET = "UTF-8"
    lateinit var offlineManager: OfflineManager
    /**
     * Replaced as a whole by each listing callback, so indexes taken from rows refer to the most
     * recent listing.
     */
    var offlineRegions: Array<OfflineRegion> = arrayOf()
    /**
     * Filled in the order status callbacks arrive, not in region order, so a position here need
     * not equal a region index.
     */
    val offlineRegionsNames = ArrayList<OfflineMapPackInfo>()
    private lateinit var mapViewModel: MapViewModel
    /**
     * Request code for the details screen; onActivityResult rebuilds the list only for this code.
     */
    private val REQUEST_RESULT = 1
    /**
     * Region index to that region's bounds string with all spaces removed, read later by
     * shareMapUrl.
     */
    var indexWithBounds: HashMap<Int, String> = HashMap()
    lateinit var tvDownloadedMapsTitle: TextView
    lateinit var llOfflineMaps: LinearLayout
    lateinit var switchOnOff: SwitchMaterial
    lateinit var offlineMapsListRecycler: RecyclerView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_offline_maps)
        // The view model comes from the app's injection factory, so it is the same MapViewModel
        // type the map screen observes through the shared flags.
        val injectionFactory = Injection.provideViewModelFactory(this)
        offlineManager = OfflineManager.getInstance(this)
        mapViewModel =
            ViewModelProvider(this, injectionFactory).get(MapViewModel::class.java)
        val tvDownloadMap = findViewById<TextView>(R.id.tvDownloadMap)
        offlineMapsListRecycler = findViewById<RecyclerView>(R.id.offlineMapsListRecycler)
        offlineMapsTableLayout = findViewById<TableLayout>(R.id.offlineMapsTableLayout)
        tvDownloadedMapsTitle = findViewById<TextView>(R.id.tvDownloadedMapsTitle)
        val ivBack = findViewById<ImageView>(R.id.ivBack)
        llOfflineMaps = findViewById(R.id.llOfflineMaps)
        switchOnOff = findViewById(R.id.switchOnOff)
        // The switch starts from the global offline flag rather than saved instance state.
        switchOnOff.isChecked = Util.offlineModeFlag

        tvDownloadMap.setOnClickListener {
            // Downloading is only possible online: this path asks the map screen to show only the
            // map and closes this screen, while offline mode opens an explanatory dialog.
            if (!Util.offlineModeFlag) {
                mapViewModel.setShowOnlyMapFlag(true)
                // finish() only schedules the close, so the flag set on the next line still
                // reaches the view model.
                finish()
                mapViewModel.setHideExploreFlag(true)
            } else {
                showCannotDownloadDialog()
            }
        }
        ivBack.setOnClickListener {
            mapViewModel.setHideExploreFlag(true)
            onBackPressed()
        }
        // The listener ignores isChecked and simply flips Util.offlineModeFlag; turning offline
        // mode off also clears offlineModeAlertShownFlag so the offline alert can be shown again
        // later.
        switchOnOff.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (Util.offlineModeFlag) {
                Util.offlineModeAlertShownFlag = false
                Util.offlineModeFlag = false
            } else {
                Util.offlineModeFlag = true

            }
        }
        supportActionBar?.hide()
        // downloadedRegionList returns before its callbacks run, so the next line publishes the
        // names list as it stands now, just cleared; it is published again once all region
        // statuses arrive.
        downloadedRegionList()
        mapViewModel.setOfflineMapNamesList(offlineRegionsNames)


    }

    /**
     * Builds a non-cancelable dialog from a custom layout with a transparent window background, so
     * only the layout's own shape is visible; the OK view is the only way to close it.
     */
    private fun showCannotDownloadDialog() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.custom_invalid_url, null)
        builder.setView(view)
        val title = view.findViewById<TextView>(R.id.tvTitle)
        title.text = resources.getString(R.string.str_offline_modE_enabled)
        val desc = view.findViewById<TextView>(R.id.tvDesc)
        desc.text = "You cannot download new offline map."
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        val tvOk = view.findViewById<TextView>(R.id.tvOK)
        tvOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * Starts an asynchronous listing; all work on the results, including adding rows, happens
     * later in the callbacks.
     */
    private fun downloadedRegionList() {
        offlineRegionsNames.clear()
        regionSelected = 0;
        offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegionsList: Array<OfflineRegion>) {
                // With no regions, offlineRegions and the view model lists are emptied, and no
                // rows are added.
                if (offlineRegionsList.isEmpty()) {
                    offlineRegions = offlineRegionsList
                    mapViewModel.setOfflineMapsList(offlineRegions)
                    mapViewModel.setOfflineMapNamesList(offlineRegionsNames)
                    tvDownloadedMapsTitle.visibility = View.GONE
                    Toast.makeText(
                        applicationContext,
                        "No saved offline maps found.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                tvDownloadedMapsTitle.visibility = View.VISIBLE
                offlineRegions = offlineRegionsList
                mapViewModel.setOfflineMapsList(offlineRegions)
                // The names list is published once every region's status callback has arrived.
                var pendingStatuses = offlineRegions.size
                // Local counter closure: both the success and the error status callbacks call it,
                // so a failing region still counts and the list is still published.
                fun statusArrived() {
                    pendingStatuses--
                    if (pendingStatuses == 0) mapViewModel.setOfflineMapNamesList(offlineRegionsNames)
                }
                offlineRegions.forEachIndexed { index, offlineRegion ->
                    val regionName = getRegionName(offlineRegion)
                    // Every region is cast to a tile-pyramid definition because its bounds are
                    // needed for sharing.
                    val region = offlineRegion.definition as OfflineTilePyramidRegionDefinition
                    val bounds = region.bounds.toString()
                    val withBounds = bounds.replace(" ", "")
                    // Stored before the status request so shareMapUrl can find bounds even for a
                    // region whose status never arrives.
                    indexWithBounds[index] = withBounds
                    offlineRegion.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus) {
                            Timber.e("OfflineRegion: %s", status.completedResourceCount)
                            val completedBytes = status.completedResourceSize
                            var size: Float = 0.0f
                            // Bytes are converted to megabytes by dividing by 1024 × 1024; for
                            // example 5,242,880 completed bytes give 5.0. Zero or negative sizes
                            // stay 0.0.
                            if (completedBytes > 0) {
                                size = completedBytes.toFloat() / (1024.0f * 1024.0f)
                            }
                            val offlinePackInfo = OfflineMapPackInfo(regionName, size)
                            offlineRegionsNames.add(offlinePackInfo)
                            // A row is added only when the status arrives, so a region whose
                            // status fails gets no row and no names entry.
                            populateOfflineMapsInfo(offlinePackInfo, index)
                            statusArrived()
                        }

                        override fun onError(error: String) {
                            Timber.e("OfflineRegion:1:error %s", error)
                            statusArrived()
                        }

                    })

                }
            }

            // A listing failure is only logged; the screen keeps whatever rows it already had.
            override fun onError(error: String) {
                Log.e("Error", "Error: $error")
            }
        })
    }


    /**
     * Inflates one row for a region, tags it with the region index so deleteRegion can find and
     * remove it, and wires its tap, options and share actions.
     */
    fun populateOfflineMapsInfo(offlineMapPackInfo: OfflineMapPackInfo, index: Int) {
        val offlineMapItemView: View = LayoutInflater.from(this)
            .inflate(R.layout.custom_offline_map_item, null)
        offlineMapItemView.tag = index
        val tvMapName = offlineMapItemView.findViewById<TextView>(R.id.tvMapName)
        val tvSize = offlineMapItemView.findViewById<TextView>(R.id.tvSize)
        val rlOfflineMap = offlineMapItemView.findViewById<RelativeLayout>(R.id.rlOfflineMap)
        val ivOptions = offlineMapItemView.findViewById<ImageView>(R.id.ivOptions)
        val ivShare = offlineMapItemView.findViewById<ImageView>(R.id.ivShare)
        tvMapName.text = offlineMapPackInfo.offlinePackName
        // The pack info object is kept on the name view so a later rename can update that same
        // object, which is also the one held in offlineRegionsNames.
        tvMapName.tag = offlineMapPackInfo
        // Intermediate values are parsed back, so they must not use a locale's decimal comma
        val numberString = String.format(Locale.US, "%.3f", offlineMapPackInfo.packSize)
        val rounded2Digits = String.format(Locale.US, "%.2f", numberString.toDouble())
        // Three rounding passes, for example a pack size of 3.14159 gives 3.142, then 3.14, then
        // 3.1, shown as 3.1MB.
        val roundedNumberString = String.format("%.1f", rounded2Digits.toDouble())
        tvSize.text =
            "${roundedNumberString}MB"
        // Tapping the row and tapping the options icon both open the same option sheet with the
        // unrounded size.
        rlOfflineMap.setOnClickListener {
            showOptionsClickPopup(index, tvMapName, offlineMapPackInfo.packSize.toString())
        }
        ivOptions.setOnClickListener {
            showOptionsClickPopup(index, tvMapName, offlineMapPackInfo.packSize.toString())
        }
        ivShare.setOnClickListener {
            shareMapUrl(index, tvMapName, offlineMapPackInfo.createTime)
        }
        llOfflineMaps.addView(offlineMapItemView)
    }

    /**
     * Sends the map name as the subject and a link built from the URL-encoded name and the
     * region's stored bounds as the text, through the system chooser.
     */
    private fun shareMapUrl(
        index: Int,
        tvMapName: TextView,
        createTime: String
    ) {
        try {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_SUBJECT, tvMapName.text.toString())
            // Any N:, E:, S: and W: labels are stripped from the stored bounds, and below
            // semicolons become commas, leaving a plain list of numbers in the link.
            var xyBounds: String =
                indexWithBounds[index].toString().replace("N:", "").replace("E:", "")
                    .replace("S:", "").replace("W:", "")
            share.putExtra(
                Intent.EXTRA_TEXT, "https://search.offlinemaps.example/offline/map/" + Uri.encode(tvMapName.text.toString()) + "/" + xyBounds.replace(";", ",").trim() + "\n"
            )
            startActivity(Intent.createChooser(share, "choose one"))
        } catch (ex: Exception) {
            Toast.makeText(this, "Offline map coordinates not found.", Toast.LENGTH_LONG).show()
        }


    }

    /**
     * The sheet cannot be dismissed by tapping outside; each action view closes it explicitly
     * after starting its action.
     */
    private fun showOptionsClickPopup(index: Int, tvMapName: TextView, size: String) {
        val sheetView =
            layoutInflater.inflate(R.layout.offline_map_options, null)
        val bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        bottomSheetDialog.setContentView(sheetView)
        val tvRename = sheetView.findViewById<TextView>(R.id.tvRename)
        val tvView = sheetView.findViewById<TextView>(R.id.tvView)
        val tvUpdate = sheetView.findViewById<TextView>(R.id.tvUpdate)
        val tvDelete = sheetView.findViewById<TextView>(R.id.tvDelete)
        val tvCancel = sheetView.findViewById<TextView>(R.id.tvCancel)
        tvRename.setOnClickListener {
            showRenameOfflinePackAlertDialog(index, tvMapName)
            bottomSheetDialog.dismiss()
        }
        tvView.setOnClickListener {
            // Opening a map only hands the index to the view model and closes this screen; the map
            // screen is expected to open that pack.
            mapViewModel.setOfflinePackToOpenIndex(index)
            bottomSheetDialog.dismiss()
            finish()
        }
        tvUpdate.setOnClickListener {
            // The details screen gets the index, the current name and the size string; its return
            // triggers a full rebuild in onActivityResult.
            val intent = Intent(this, OfflineMapDetails::class.java)
            intent.putExtra("index", index)
            intent.putExtra("name", tvMapName.text.toString())
            intent.putExtra("size", size)
            startActivityForResult(intent, REQUEST_RESULT)
            bottomSheetDialog.dismiss()

        }
        tvDelete.setOnClickListener {
            // Deletion is confirmed in a separate dialog before deleteRegion runs.
            showDeleteRegionAlertDialog(
                "Remove Offline Map",
                "This Offline Map can not be accessed once deleted.",
                index
            )
            bottomSheetDialog.dismiss()

        }
        tvCancel.setOnClickListener {
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()
    }

    /**
     * Any result for REQUEST_RESULT, whatever its resultCode, clears every row and relists the
     * regions, then tells the view model to refresh its own list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_RESULT) {
            llOfflineMaps.removeAllViewsInLayout()
            llOfflineMaps.removeAllViews()
            downloadedRegionList()
            mapViewModel.setRefreshOfflineMapsListFlag(true)
        }
    }

    /**
     * Returns early if the activity is closing, since showing a dialog on a finishing activity can
     * fail.
     */
    private fun showRenameOfflinePackAlertDialog(index: Int, tvMapName: TextView) {
        if (isFinishing || isDestroyed) return
        val currName = tvMapName.text.toString()
        val localBuilder = AlertDialog.Builder(this)
        val defNameView =
            layoutInflater.inflate(R.layout.custom_rename_offlinemap_dialog, null)
        localBuilder.setView(defNameView)
        val mAlertDialog = localBuilder.create()
        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mAlertDialog.setCancelable(false)
        val etMapName = defNameView.findViewById<EditText>(R.id.etName)
        // The 128-character filter caps input, so the watcher's length check below fires exactly
        // when the cap is reached.
        etMapName.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(128))
        etMapName.setText(currName)
        etMapName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    return
                }
                // At the cap a toast warns the user; further typing is already blocked by the
                // filter.
                if (s.length >= 128) {
                    Toast.makeText(this@OfflineMapsActivity, "Reached maximum length", Toast.LENGTH_SHORT)
                        .show()
                }
                // tvReload acts as the confirm button: it is disabled and greyed out while the
                // name is empty, and enabled in the accent color otherwise.
                if (s.length == 0) {
                    defNameView.findViewById<TextView>(R.id.tvReload).isEnabled = false
                    defNameView.findViewById<TextView>(R.id.tvReload)
                        .setTextColor(resources.getColor(R.color.farwideBorderColor))

                } else {
                    defNameView.findViewById<TextView>(R.id.tvReload).isEnabled = true
                    defNameView.findViewById<TextView>(R.id.tvReload)
                        .setTextColor(resources.getColor(R.color.farwideBlueColor))
                }
            }

        })
        defNameView.findViewById<TextView>(R.id.tvDismiss).setOnClickListener {
            // The focus is cleared shortly after the dialog is dismissed rather than before it.
            Handler().postDelayed({
                etMapName.clearFocus()
            }, 100)

            mAlertDialog.dismiss()

        }
        defNameView.findViewById<TextView>(R.id.tvReload).setOnClickListener {
            val offlinePackName = etMapName.text.toString()
            // The empty check covers a name that became empty despite the watcher disabling the
            // confirm view.
            if (offlinePackName.isNullOrEmpty()) {
                Toast.makeText(this, "Map name should not be empty.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            var metadata: ByteArray?
            try {
                // Metadata is the JSON object with the single name field, encoded as UTF-8 bytes;
                // getRegionName reads the same field back.
                val jsonObject = JSONObject()
                jsonObject.put(JSON_FIELD_REGION_NAME, offlinePackName)
                val json = jsonObject.toString()
                metadata = json.toByteArray(Charset.forName(JSON_CHARSET))
            } catch (exception: Exception) {
                Log.e("", "Failed to encode metadata: ${exception.message}")
                metadata = null
            }
            // If encoding fails nothing is written and the dialog still closes without telling the
            // user.
            if (metadata != null) {
                offlineRegions[index].updateMetadata(metadata,
                    object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
                        // The shown name and the stored pack info change only after the metadata
                        // write succeeds, so the screen never shows a name the store rejected.
                        override fun onUpdate(metadata: ByteArray?) {
                            (tvMapName.tag as? OfflineMapPackInfo)?.offlinePackName = offlinePackName
                            tvMapName.text = offlinePackName
                        }

                        override fun onError(error: String?) {
                            Toast.makeText(
                                this@OfflineMapsActivity,
                                "Failed to rename offline map.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
            }
            // The dialog closes right away, before the asynchronous metadata update reports back.
            mAlertDialog.dismiss()
        }
        mAlertDialog.show()
    }

    /**
     * Renames through a row of offlineMapsTableLayout: the row's tag gives the region index and
     * the text view tagged pack plus that index holds the current name.
     */
    private fun showRenameOfflinePackDialog(itemView: TableRow) {
        val columnIndex = itemView.tag.toString().toInt()
        val textView = itemView.findViewWithTag("pack$columnIndex") as TextView
        val packName = textView.text
        val edittext = EditText(this)
        edittext.setText(packName)
        androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Offline Map Name")
            .setView(edittext).setMessage(
                ""
            )
            .setPositiveButton(
                "OK"
            ) { dialog, which ->
                val offlinePackName = edittext.text.toString()
                if (offlinePackName.isEmpty()) {
                    Toast.makeText(this@OfflineMapsActivity, "Error", Toast.LENGTH_SHORT).show()
                } else {
                    var metadata: ByteArray?
                    try {
                        val jsonObject = JSONObject()
                        jsonObject.put(JSON_FIELD_REGION_NAME, offlinePackName)
                        val json = jsonObject.toString()
                        metadata = json.toByteArray(Charset.forName(JSON_CHARSET))
                    } catch (exception: Exception) {
                        Log.e("", "Failed to encode metadata: ${exception.message}")
                        metadata = null
                    }
                    if (metadata != null) {
                        offlineRegions[columnIndex].updateMetadata(metadata,
                            object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
                                override fun onUpdate(metadata: ByteArray?) {
                                    // Updates the names list by region index rather than by pack
                                    // info object.
                                    offlineRegionsNames[columnIndex].offlinePackName = offlinePackName
                                    textView.text = offlinePackName
                                }

                                override fun onError(error: String?) {
                                }
                            })
                    }
                }
            }.setNegativeButton(
                "Cancel"
            ) { dialog, which -> dialog.cancel() }.show()
    }


    /**
     * A plain message dialog with one OK button; the show listener gives that button horizontal
     * margins of 20 pixels, which can only be set after the dialog is shown and the button exists.
     */
    private fun showErrorAlertDialog(strTitle: String, strMessage: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialog, which ->
            dialog.cancel()
        }
        val alertDialog = builder.create()
        alertDialog.setOnShowListener {
            val alert = it as AlertDialog
            val button: Button = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
            val buttonLayoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            buttonLayoutParams.setMargins(20, 0, 20, 0)
            button?.layoutParams = buttonLayoutParams
        }
        alertDialog.show()
    }

    /**
     * Confirmation dialog for deleting the region at pos; Cancel only closes it, Delete closes it
     * and then calls deleteRegion.
     */
    private fun showDeleteRegionAlertDialog(
        strTitle: String,
        strMessage: String, pos: Int
    ) {
        // Returns early if the activity is closing, as in the rename dialog.
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this)
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_cancel) { dialog, which ->
            dialog.cancel()
        }
        builder.setPositiveButton(R.string.delete) { dialog, which ->
            dialog.cancel()
            pos?.let { deleteRegion(pos) }

        }
        val alertDialog = builder.create()
        // Button layout params are set in the show listener because the dialog's buttons exist
        // only once it is shown.
        alertDialog.setOnShowListener {
            val alert = it as AlertDialog
            val button: Button = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
            val buttonLayoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            buttonLayoutParams.setMargins(20, 0, 20, 0)
            button?.layoutParams = buttonLayoutParams
        }
        alertDialog.show()
    }

    /**
     * Confirmation dialog for deleting the region whose index is stored in the row's tag, with a
     * centered custom title, a centered message and restyled buttons.
     */
    private fun showDeleteRegionAlert(
        strTitle: String,
        strMessage: String, row: TableRow
    ) {
        val pos = row.tag.toString().toInt()
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        val title = TextView(this)
// You Can Customise your Title here
        title.text = strTitle
        title.setPadding(10, 20, 10, 0)
        title.gravity = Gravity.CENTER
        title.textSize = 18f
        // The same font is applied to the title and to both buttons in the show listener.
        val font = ResourcesCompat.getFont(this, R.font.opensans_semibold)
        title.typeface = font
        builder.setCustomTitle(title)
        // The alignment span covers the whole message, from index 0 to its length.
        val spannableMessage: Spannable = SpannableString(strMessage)
        spannableMessage.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0, spannableMessage.length, 0
        )
        builder.setMessage(spannableMessage)
        builder.setCancelable(false)
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            dialog.cancel()
        }
        builder.setPositiveButton(R.string.delete) { dialog, which ->
            dialog.cancel()
            pos?.let { deleteRegion(pos) }

        }
        val alertDialog = builder.create()
        alertDialog.setOnShowListener {
            val alert = it as androidx.appcompat.app.AlertDialog
            val button: Button = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
            val button2: Button = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            // Both buttons share one params object with equal weight 10, so they split the bar
            // evenly and sit centered.
            val buttonLayoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            button2.setTextColor(ContextCompat.getColor(this, R.color.farwideTextColorRed))
            button2.typeface = font
            button2.isAllCaps = false

            button.isAllCaps = false
            button.setTextColor(ContextCompat.getColor(this, R.color.farwideBlueColor))
            button.typeface = font
            buttonLayoutParams.setMargins(20, 0, 20, 0)
            buttonLayoutParams.gravity = Gravity.CENTER
            buttonLayoutParams.weight = 10f
            button?.layoutParams = buttonLayoutParams
            button2?.layoutParams = buttonLayoutParams
        }
        alertDialog.show()
    }

    /**
     * Reads the name from the region's JSON metadata; Android's default charset is UTF-8, matching
     * the charset used when metadata is written.
     */
    fun getRegionName(offlineRegion: OfflineRegion): String {
        var regionName: String
        try { // Decode the metadata into a String
            val metadata = offlineRegion.getMetadata()
            val json = String(metadata, Charset.defaultCharset())
            val jsonObject = JSONObject(json)
            regionName = jsonObject.getString(JSON_FIELD_REGION_NAME)
        } catch (exception: Exception) {
            Log.e(
                "",
                "Failed to decode metadata: " + exception.message + " Region Name: " + offlineRegion.id
            )
            // On any decode failure the name falls back to the region id, for example Region Name
            // 7 for id 7.
            regionName = java.lang.String.format("Region Name %d", offlineRegion.id)
        }
        return regionName
    }

    /**
     * Deletes the region at pos in the view model's region list, which downloadedRegionList sets
     * to the same array as offlineRegions.
     */
    private fun deleteRegion(pos: Int) {
        val offlineMapsList = mapViewModel.getOfflineMapsList()
        var offlineRegion: OfflineRegion? = null
        // An out-of-range pos throws here and becomes null, which is reported below instead of
        // crashing.
        offlineRegion = try {
            offlineMapsList[pos]
        } catch (e: Exception) {
            null
        }
        if (offlineRegion == null) {
            Toast.makeText(
                this,
                "Error occurred while trying to delete offline map.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        offlineRegion.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() { // Once the region is deleted, remove its offline map pack from the screen
                try {
                    // The name is read again from the deleted region, and offlineRegionsNames is
                    // searched by name because its positions do not follow region indexes.
                    val regionName = getRegionName(offlineMapsList[pos])
                    var i = 0
                    var index = -1
                    for (mapPackInfo in offlineRegionsNames) {
                        if (mapPackInfo.offlinePackName.contentEquals(regionName)) {
                            Timber.d(
                                "Found offline pack %s at the index %s",
                                regionName,
                                i
                            )
                            // The loop does not stop at the first match, so with duplicate names
                            // the last match wins; with no match index stays -1 and is passed on
                            // as is.
                            index = i
                        }
                        i++
                    }
                    mapViewModel.removeOfflinePackName(index)
                    // The whole table is cleared, while only the deleted region's row (tagged
                    // with pos) is removed from llOfflineMaps.
                    offlineMapsTableLayout.removeAllViews()
                    // The row is found by the region index it was tagged with in
                    // populateOfflineMapsInfo.
                    llOfflineMaps.removeView(llOfflineMaps.findViewWithTag<View>(pos))

                } catch (e: Exception) {
                    Timber.e(
                        "Exception occurred while deleting offline pack. " +
                                "Exception Message = %s", e.message
                    )
                }
            }

            // On a delete error the row stays on screen and the user is told.
            override fun onError(error: String) {
                Toast.makeText(
                    this@OfflineMapsActivity,
                    "Error occurred while trying to delete offline map.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

}
