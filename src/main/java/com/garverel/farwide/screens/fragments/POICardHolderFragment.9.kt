package com.garverel.farwide.screens.fragments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.PhotoVideoSliderAdapter
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import org.json.JSONObject
import java.io.IOException

class POICardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {
    private lateinit var appContext: Context
    private lateinit var permissionsManager: CameraPermissionsHandler
    private val apiController = BackendAPIController(service as BackendServiceInterface)
    private var cardUid: String = ""
    private val areaCardPhotosList = arrayListOf<PhotoVideoThumbNail>()

    private lateinit var takePictureContract: ActivityResultLauncher<Int>

    private lateinit var pickImages: ActivityResultLauncher<String>
    private lateinit var sharePhotoLayout: CardView
    private lateinit var photoVideoSlider: RecyclerView
    private lateinit var photoVideoSliderAdapter: PhotoVideoSliderAdapter

    private fun showPhotoSourceSelectionBottomSheetDialog() {
        // Without permission the sheet is not shown; the user must trigger it again after
        // granting.
        if (!permissionsManager.hasCameraPermission()) {
            permissionsManager.requestCameraPermission()
            return
        }
        val view: View = layoutInflater.inflate(R.layout.select_photo_options,null)
        val dialog =  BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)
        view.findViewById<TextView>(R.id.tvTakePhoto).setOnClickListener {
            dialog.dismiss()
            takePictureContract.launch(0)
        }
        view.findViewById<TextView>(R.id.tvGallery).setOnClickListener {
            Toast.makeText(context, "Open Gallery", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            pickImages.launch("image/*")
        }
        view.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            dialog.dismiss()

        }
        // Only the three options close the sheet; back and outside taps do not.
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun uploadAreaCardImage(imageData: ByteArray) {
        val images = arrayListOf<ByteArray>()
        images.add(imageData)
        val params = mutableMapOf<String, String>()
        params["cmd"] = "uploadAreaCardImages"
        params["params"] = "[[\"l\",1480,1480,93,0],[\"m\",660,660,93,0],[\"t\",200,200,93,0]]"
        params["uid"] = cardUid
        apiController.uploadMultipleImages("api", params,images, "uploadAreaCardImages") { it ->
            if (!it.isNullOrEmpty()){
                val jsonObject = JSONObject(it)
                var errorCode = -1
                try {
                    // A missing or non-Int errorCode leaves -1, which counts as a failed upload.
                    errorCode = jsonObject["errorCode"] as Int
                }catch (e: Exception){}
                if (errorCode == 0 ){
                    // The response can arrive after the fragment is detached; touching views then
                    // would fail.
                    if (isAdded){
                        val dataJsonObject = jsonObject.getJSONObject("data")
                        if(dataJsonObject.has("imageUrl")) {
                            val photo = dataJsonObject.getString("imageUrl")
                            try {
                                // Swaps the entry at index 0 for the uploaded URL. On an empty
                                // list removeAt throws, the catch swallows it, and the slider is
                                // not refreshed.
                                areaCardPhotosList.removeAt(0)
                                areaCardPhotosList.add(0,
                                    PhotoVideoThumbNail(
                                        0, photo, null,
                                        true
                                    )
                                )
                                populatePhotoVideoSlider()
                            }catch (e: Exception){}
                        }
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageData(uri: Uri): ByteArray? {
        var bytes: ByteArray? = null
        val context = requireContext()
        // Returns null when the resolver gives no stream; use closes the stream even if reading
        // throws.
        context.contentResolver.openInputStream(uri)?.buffered()?.use { bufferedStream ->
            bytes = bufferedStream.readBytes()
        }
        return bytes
    }

    private fun showNoAreaCardPhotosLayout(){
        sharePhotoLayout.visibility = View.VISIBLE
        photoVideoSlider.visibility = View.GONE
        requireView().findViewById<View>(R.id.photosVideosSeparator).requestLayout()
        // Both elevations are cleared so the placeholder card draws no shadow.
        sharePhotoLayout.elevation = 0f
        sharePhotoLayout.cardElevation = 0f
        sharePhotoLayout.invalidate()
    }

    private fun showAreaCardPhotosAvailableLayout(){
        sharePhotoLayout.visibility = View.GONE
        photoVideoSlider.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.photosVideosSeparator).requestLayout()
    }

    private fun populatePhotoVideoSlider(){
        showAreaCardPhotosAvailableLayout()
        // The adapter is built once around areaCardPhotosList itself, so later list changes only
        // need a notify.
        if (photoVideoSlider.adapter != null){
            photoVideoSliderAdapter.notifyDataSetChanged()
        }else{
            photoVideoSlider.layoutManager = LinearLayoutManager(appContext).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            photoVideoSliderAdapter = PhotoVideoSliderAdapter(requireContext(), areaCardPhotosList,{
                    _: PhotoVideoThumbNail, position: Int ->
                val dialog = PhotoSliderDialog()
                val bundle = Bundle()
                bundle.putParcelableArrayList("photos",  areaCardPhotosList)
                bundle.putString("uid", cardUid)
                bundle.putInt("selectedPos", position)
                bundle.putString("type", "areaCard")
                dialog.arguments = bundle
                val ft  =  requireActivity().supportFragmentManager.beginTransaction()
                // Removes any dialog already shown under the same tag so two never stack.
                val prev  = requireActivity().supportFragmentManager.findFragmentByTag("photo_dialog")
                prev?.let {
                    ft.remove(it)
                }
                ft.addToBackStack(null)
                // The dialog reports deleted photos back to this fragment
                dialog.setTargetFragment(this, 100)
                dialog.show(ft, "photo_dialog")
            }, { _: PhotoVideoThumbNail, _: Int -> })
            photoVideoSlider.adapter = photoVideoSliderAdapter
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onFinishDialog(deletedPhotosSet: MutableSet<PhotoVideoThumbNail>) {
        if (deletedPhotosSet.isNotEmpty()){
            for(item in deletedPhotosSet){
                try {
                    // Removal uses equals, so only items equal to the dialog's deleted ones are
                    // dropped.
                    areaCardPhotosList.remove(item)
                }catch (e: Exception){}

            }
            photoVideoSliderAdapter.notifyDataSetChanged()
        }
    }

    class CustomXAxisRenderer(
        viewPortHandler: ViewPortHandler?,
        xAxis: XAxis?,
        trans: Transformer?
    ) : XAxisRenderer(viewPortHandler, xAxis, trans) {

        override fun drawLabel(
            c: Canvas?,
            formattedLabel: String,
            x: Float,
            y: Float,
            anchor: MPPointF?,
            angleDegrees: Float
        ) {
            // An empty label draws nothing.
            if (formattedLabel != "") {
                // Split the formatted label into lines
                val lines = formattedLabel.split(Regex("\n"))
                mAxisLabelPaint.textAlign = Paint.Align.CENTER
                Utils.drawXAxisValue(c, lines[0], x, y, mAxisLabelPaint, anchor, angleDegrees)
                // Only the first two lines are drawn; the second sits one text size below the
                // first.
                if (lines.size > 1) {
                    Utils.drawXAxisValue(
                        c,
                        lines[1],
                        x,
                        y + mAxisLabelPaint.textSize,
                        mAxisLabelPaint,
                        anchor,
                        angleDegrees
                    )
                }

            }
        }

        private fun computeAxisValuesNew() {

            val values: Array<Int?> = arrayOf(
                12,36, 60, 84,108, 132, 156,
            )

            val axis = mAxis

            // Both arrays, the entry count and the loop bound must all match the seven values
            // above. For example, 12, 36, ..., 156 are spaced 24 apart.
            axis.mCenteredEntries = FloatArray(7)
            axis.mEntries = FloatArray(7)

            mXAxis.mEntryCount = 7
            for (i in 0 until 7) {
                axis.mEntries[i] = values[i]!!.toFloat()
                axis.mCenteredEntries[i] = axis.mEntries[i]
            }
        }

        override fun drawLabels(c: Canvas?, pos: Float, anchor: MPPointF?) {

            // Replaces whatever entries the axis computed with seven fixed ones on every draw, so
            // the chart's own label spacing never reaches the screen.
            computeAxisValuesNew()

            val labelRotationAngleDegrees = mXAxis.labelRotationAngle
            val centeringEnabled = mXAxis.isCenterAxisLabelsEnabled

            val positions = FloatArray(mXAxis.mEntryCount * 2)

            var i = 0
            while (i < positions.size) {

                // only fill x values
                if (centeringEnabled) {
                    // The array holds interleaved x,y pairs; only the even (x) slots are filled
                    // and the y slots stay 0, since only x is needed to place a label.
                    positions[i] = mXAxis.mCenteredEntries[i / 2]
                } else {
                    positions[i] = mXAxis.mEntries[i / 2]
                }
                i += 2
            }

            // Converts every pair in place from chart values to pixels; after this the even slots
            // are screen x coordinates.
            mTrans.pointValuesToPixel(positions)

            i = 0
            while (i < positions.size) {
                val x = positions[i]
                // Labels whose pixel x lies outside the viewport are skipped rather than drawn
                // off-chart.
                if (mViewPortHandler.isInBoundsX(x)) {
                    // i / 2 maps the pair index back to its entry, so the label is formatted from
                    // the chart value, not the pixel position.
                    val label = mXAxis.valueFormatter.getAxisLabel(mXAxis.mEntries[i / 2], mXAxis)
                    drawLabel(c, label, x, pos, anchor, labelRotationAngleDegrees)
                }
                i+=2
            }

        }
    }

}
