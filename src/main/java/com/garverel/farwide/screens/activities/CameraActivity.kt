/*
 * Runs a camera screen that takes a photo on tap or records a video while the capture button is
 * held, then hands the result to a follow-up screen and closes itself. onCreate wires every
 * control. The long-press listener starts recording, starts the chronometer and creates the muxer.
 * Either the touch listener's release or the chronometer's time limit then stops recording, and
 * the saved-video callback builds the thumbnail and list entry. An orientation listener keeps
 * screenRotation current so photos and videos carry the device rotation. onStart and onResume
 * re-check camera permission and rebind the preview to the lifecycle.
 */
package com.garverel.farwide.screens.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.SensorManager
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Size
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.VideoCapture
import androidx.camera.view.CameraView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garverel.farwide.BitmapUtils
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.io.File
import java.io.IOException
import java.util.Timer

class CameraActivity : AppCompatActivity() {
    lateinit var ivGallery: ImageView
    lateinit var ivCloseButton: ImageView
    lateinit var cameraRecordView: CameraView
    lateinit var ivSwitchCamera: ImageView
    lateinit var ivCapturePhotoVideo: ImageView
    private lateinit var ivFlash: ImageView
    lateinit var mediaMuxer: MediaMuxer
    private lateinit var progressBar: ProgressBar
    /**
     * Quarter-turn index from 0 to 3, written by the orientation listener and sent with each photo
     * and video.
     */
    var screenRotation = 0
    /**
     * Seconds counted by chronometer ticks during a recording; it also becomes the saved video's
     * duration.
     */
    var timeCounter = 0
    private var timer = Timer()
    /**
     * Collects the entry for the recorded video, which is handed to Util before the video screen
     * opens.
     */
    var selectedVideo = ArrayList<GalleryPhotoVideoInfo>();
    var myOrientationEventListener: OrientationEventListener? = null
    /**
     * Requested all at once by requestPermission; hasNoPermissions checks only the first four of
     * these five.
     */
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAPTURE_AUDIO_OUTPUT,
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        ivGallery = findViewById(R.id.ivGallery)
        ivCloseButton = findViewById(R.id.ivCloseButton)
        ivSwitchCamera = findViewById(R.id.ivSwitchCamera)
        ivCapturePhotoVideo = findViewById(R.id.ivCapturePhotoVideo)
        ivFlash = findViewById(R.id.ivFlash)
        cameraRecordView = findViewById(R.id.cameraRecordView)
        progressBar = findViewById(R.id.progressSeekUpdate)
        val chTimer = findViewById<Chronometer>(R.id.timer)
        // Below API 29 the view stays in image mode here and is switched to video mode only when a
        // long press begins recording.
        if (Build.VERSION.SDK_INT >= 29) {
            cameraRecordView.captureMode =
                CameraView.CaptureMode.MIXED // to perform both photo and video
        } else {
            cameraRecordView.captureMode = CameraView.CaptureMode.IMAGE // to perform only photo
        }
        cameraRecordView.enableTorch(true)
        chTimer.base = 0
        chTimer.format = "%s"
        // The bar counts one step per second, so it is full when the recording limit is reached.
        progressBar.max = Util.MAX_VIDEO_RECORDING_LENGTH

        // The permission request runs asynchronously, so the camera check below still sees the
        // state before the user answers.
        if (hasNoPermissions()) {
            requestPermission()
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The preview is bound only when camera access is granted; otherwise the shared
            // message view explains why it is blank.
            cameraRecordView.bindToLifecycle(this)
        } else {
            val view = findViewById<TextView>(R.id.no_permission)
            view.text = getString(R.string.str_no_camera_permission)
            val view1 = findViewById<TextView>(R.id.no_permission)
            view1.visibility = View.VISIBLE
        }

        ivCapturePhotoVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Disabled so a second tap cannot start another capture; it is re-enabled only on
                // error, since success closes the screen.
                ivCapturePhotoVideo.isEnabled = false
                val file = createPictureFile()
                cameraRecordView.takePicture(
                    file,ContextCompat.getMainExecutor(this@CameraActivity), object :
                        ImageCapture.OnImageSavedCallback {
                        override fun onError(exception: ImageCaptureException) {
                            ivCapturePhotoVideo.isEnabled = true
                        }

                        override fun onImageSaved(
                            outputFileResults: ImageCapture.OutputFileResults
                        ) {
                            // Builds a file URI from the saved JPEG, which PhotoFilterActivity
                            // reads back from the "picUri" string extra.
                            val uri = Uri.parse(file.toURI().toString())
                            val intent =
                                Intent(applicationContext, PhotoFilterActivity::class.java)
                            intent.putExtra("picUri",uri.toString())
                            intent.putExtra("rotation",screenRotation)
                            // The result is set before finish() so the caller receives it along
                            // with the next screen being started.
                            setResult(RESULT_OK, intent)

                            startActivityForResult(intent, Util._PICK_PHOTO_FOR_FEED_CODE_)
                            finish()
                        }
                    })
            }
        })
        ivSwitchCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                cameraRecordView.toggleCamera()
            }
        })
        ivFlash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Any mode other than ON, such as auto, becomes ON, so repeated taps alternate
                // between ON and OFF.
                val mode = if (cameraRecordView.flash == ImageCapture.FLASH_MODE_ON) ImageCapture.FLASH_MODE_OFF else ImageCapture.FLASH_MODE_ON
                cameraRecordView.flash = mode
                // The icon follows the value read back from the view rather than the requested
                // mode.
                if(cameraRecordView.flash == ImageCapture.FLASH_MODE_ON) {
                    ivFlash.setImageResource(R.drawable.cam_flash_on)
                } else {
                    ivFlash.setImageResource(R.drawable.can_flash_off)
                }

            }
        })
        ivCloseButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        // Runs about once a second after start(); each tick raises the counter and mirrors it as
        // text and progress.
        chTimer.onChronometerTickListener = Chronometer.OnChronometerTickListener { chronometer ->
            val now = ++timeCounter;
            val view9 = findViewById<TextView>(R.id.no_permission)
            // Pads single digits, so 7 shows as "00:07" and 12 as "00:12".
            view9.text = (if (timeCounter < 10) "00:0" else "00:") + timeCounter
            progressBar.progress = timeCounter;
            // Stops automatically at the limit, taking the same path as releasing the button,
            // after which onVideoSaved runs.
            if (timeCounter >= Util.MAX_VIDEO_RECORDING_LENGTH) {
                // The period has elapsed, stop the Chronometer
                chTimer.stop()
                // mediaMuxer is always assigned by the long press before the chronometer starts,
                // so it is initialized when this line runs.
                mediaMuxer.release()
                cameraRecordView.stopRecording();
            }
        }
        ivCapturePhotoVideo.setOnLongClickListener (object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // Recording needs storage and audio as well as the camera, so a missing grant asks
                // again and consumes the long press without recording.
                if (hasNoPermissions()) {
                    requestPermission()
                    return true
                }
                // Navigation controls are locked during recording, so the screen cannot be left or
                // the lens switched mid-file; onError unlocks them.
                ivGallery.isEnabled = false
                ivSwitchCamera.isEnabled = false
                ivCloseButton.isEnabled = false
                if (Build.VERSION.SDK_INT < 29) {
                    cameraRecordView.captureMode = CameraView.CaptureMode.VIDEO
                }

                ivCapturePhotoVideo.setImageResource(R.drawable.cam_vidoe_click_action)
                val video = createVideoFile()
                // Opened on the new video path; every stop path and the error callback release it.
                mediaMuxer = MediaMuxer(video.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                // Setting the base to now makes the chronometer's display start at zero.
                chTimer.base = SystemClock.elapsedRealtime()
                // start() ticks once immediately, which brings the counter to 0.
                timeCounter = -1
                chTimer.start()
                val view1 = findViewById<TextView>(R.id.no_permission)
                view1.text = ""
                val view2 = findViewById<TextView>(R.id.no_permission)
                // The message view doubles as the visible timer while recording, so it is cleared
                // and shown here.
                view2.visibility = View.VISIBLE
                cameraRecordView.startRecording(
                    video, ContextCompat.getMainExecutor(this@CameraActivity), object :
                        VideoCapture.OnVideoSavedCallback {
                        override fun onVideoSaved(
                            file : File
                        ) {
                            val uri = Uri.fromFile(file)
                            val videoSize = file.length()
                            // Seconds counted by chronometer ticks, not read from the file.
                            val duration = timeCounter
                            var bitmap: Bitmap? = null

                            // From Q onward the File and Size overload is used, and it can throw
                            // IOException, which leaves the bitmap null; older versions use the
                            // path-based mini thumbnail.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                bitmap = try {
                                    ThumbnailUtils.createVideoThumbnail(
                                        file,
                                        Size(640, 380),
                                        CancellationSignal()
                                    )
                                } catch (e: IOException) {
                                    null
                                }
                            } else {

                                val mediaMetadataRetriever = MediaMetadataRetriever()
                                mediaMetadataRetriever.setDataSource(
                                    this@CameraActivity,
                                    uri
                                )
                                mediaMetadataRetriever.release()
                                bitmap = ThumbnailUtils.createVideoThumbnail(
                                    file.absolutePath,
                                    MediaStore.Images.Thumbnails.MINI_KIND
                                )
                            }
                            // A missing thumbnail only shows a toast; the video entry is still
                            // added with a null bitmap.
                            if( bitmap == null ) {
                                Toast.makeText(
                                    this@CameraActivity,
                                    "Failed to create thumb nail",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            if (uri != null) {
                                selectedVideo.add(
                                    GalleryPhotoVideoInfo(
                                        Util.MEDIA_TYPE_VIDEO,
                                        uri,
                                        bitmap,
                                        selectedFlag = false,
                                        videoSize,
                                        duration,
                                        "",
                                        screenRotation
                                    )
                                )
                            }
                            // The list goes through Util, while VideoViewActivity receives only
                            // the URI as the "videoUri" extra.
                            Util.setSelectedPhotoVideosList(selectedVideo)
                            val intent =
                                Intent(applicationContext, VideoViewActivity::class.java)
                            intent.putExtra("videoUri", uri.toString())
                            // As with photos, the result carries the same intent that starts the
                            // next screen, and this screen then closes.
                            setResult(RESULT_OK, intent)
                            startActivityForResult(intent, Util._PICK_PHOTO_FOR_FEED_CODE_)
                            finish()
                        }

                        override fun onError(
                            videoCaptureError: Int,
                            message: String,
                            cause: Throwable?
                        ) {
                            // The timer is stopped and the controls restored so the user can retry.
                            cause?.printStackTrace()
                            chTimer.stop()
                            mediaMuxer.release()
                            ivGallery.isEnabled = true
                            ivSwitchCamera.isEnabled = true
                            ivCloseButton.isEnabled = true
                            ivCapturePhotoVideo.setImageResource(R.drawable.cam_click_action)
                            Toast.makeText(
                                this@CameraActivity,
                                message,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
                return true
            }
        })
        ivCapturePhotoVideo.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent):Boolean {

                if (view != null) {
                    // Only a release during an active recording is handled here. Returning true
                    // consumes it, so the view's own touch handling cannot turn the release into a
                    // tap that takes a photo. Every other event returns false so tap and
                    // long-press detection still work.
                    if ((event.action == MotionEvent.ACTION_UP) && cameraRecordView.isRecording) {
                        ivCapturePhotoVideo.setImageResource(R.drawable.cam_click_action)
                        chTimer.stop()
                        mediaMuxer.release();
                        cameraRecordView.stopRecording()
                        return true
                    }
                }
                return false
            }

        })
        ivGallery.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Disabled to block a second launch before this screen finishes.
                ivGallery.isEnabled = false
                val intent2 = Intent(this@CameraActivity, PhotoVideoPickerActivity::class.java)
                // The picker is opened in multi-select mode for feed photos and shares the same
                // request code as the capture paths.
                intent2.putExtra("isMultiSelectionEnabled", true)
                intent2.putExtra("selectPhotosForFeed",true)
                setResult(RESULT_OK, intent2)
                startActivityForResult(intent2, Util._PICK_PHOTO_FOR_FEED_CODE_)
                finish()
            }
        })

        myOrientationEventListener = object : OrientationEventListener(
            this@CameraActivity,
            SensorManager.SENSOR_DELAY_NORMAL
        ) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat; the last known
                // rotation is then kept.
                if (orientation == ORIENTATION_UNKNOWN) return
                // Maps degrees to a quarter-turn index: 45 to 134 gives 3, 135 to 224 gives 2, 225
                // to 314 gives 1, and anything else, such as 10 or 330, gives 0. For example, 100
                // degrees yields 3.
                val rounded =
                    if (45 <= orientation && orientation < 135) {
                        3
                    } else if (135 <= orientation && orientation < 225) {
                        2
                    } else if (225 <= orientation && orientation < 315) {
                        1
                    } else {
                        0
                    }

                screenRotation = rounded
            }
        }
        // The listener is enabled only on devices that can report orientation; otherwise
        // screenRotation stays 0.
        if ((myOrientationEventListener as OrientationEventListener).canDetectOrientation()) {
            myOrientationEventListener?.enable()
        }
    }

    /**
     * Grabs the sync frame at or after 1,000,000 microseconds (one second) from the file path
     * inside the URI.
     */
    fun getVideoThumb(path: Uri?): Bitmap? {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(path?.path)
        return mediaMetadataRetriever.getFrameAtTime(
            1000000,
            MediaMetadataRetriever.OPTION_NEXT_SYNC
        )
    }
    /**
     * Disabling the listener stops its sensor updates once the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        myOrientationEventListener?.disable()
        stopTimer()
    }

    /**
     * Cancels the Timer and purges its queue; cancel stops any further scheduling, and purge drops
     * cancelled tasks.
     */
    private fun stopTimer() {
        timer.cancel();
        timer.purge();
    }

    /**
     * Decodes JPEG or similar bytes, makes a mutable copy, and stores it through BitmapUtils. If
     * no path comes back it returns early, otherwise it opens PhotoFilterActivity with the stored
     * image as intent data.
     */
    private fun setCropBitmapToUri(context: Context, bitArray: ByteArray) {
        val bitMap = BitmapFactory.decodeByteArray(bitArray, 0, bitArray.size)
        val bitmapCopy = bitMap.copy(bitMap.config, true)
        val path: String? =
            BitmapUtils.storeImage(context.contentResolver, bitmapCopy, "myImage", "")
        // Returns without starting anything when storeImage yields a null path.
        val photoUri = Uri.parse(path ?: return)
        var intent: Intent = Intent(getApplicationContext(), PhotoFilterActivity::class.java);
        intent.data = photoUri
        startActivity(intent);
    }

    /**
     * True if any one of storage read, storage write, audio or camera is not granted, so a single
     * denial blocks recording.
     */
    fun hasNoPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
        PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission() {
        /*This function takes the array object which contains the list of permissions and also current activity instance
        This user will be prompted to allow the mentioned permission. Result from the user can be
        obtained from onRequestPermissionsResult() function*/
        ActivityCompat.requestPermissions(
            this,
            permissions,
            0
        )
    }

    /**
     * Repeats the camera check each time the screen becomes visible, so a grant given in the
     * permission dialog or in settings takes effect without reopening the screen.
     */
    override fun onStart() {
        super.onStart()
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            cameraRecordView.bindToLifecycle(this)
            // Clears the no-permission message once access has been granted.
            if (!cameraRecordView.isRecording) findViewById<TextView>(R.id.no_permission).text = ""
        } else {
            val view1 = findViewById<TextView>(R.id.no_permission)
            view1.text = getString(R.string.str_no_camera_permission)
            val view2 = findViewById<TextView>(R.id.no_permission)
            view2.visibility = View.VISIBLE
        }
    }
    /**
     * The same check as onStart runs again on resume, covering a return from the permission dialog
     * without a stop and start.
     */
    override fun onResume() {
        super.onResume()
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            cameraRecordView.bindToLifecycle(this)
            if (!cameraRecordView.isRecording) findViewById<TextView>(R.id.no_permission).text = ""
        } else {
            val view1 = findViewById<TextView>(R.id.no_permission)
            view1.text = getString(R.string.str_no_camera_permission)
            val view2 = findViewById<TextView>(R.id.no_permission)
            view2.visibility = View.VISIBLE
        }
    }
    /**
     * Places videos under a "FarWide" folder in the app's external Movies directory. mkdir creates
     * only that last level, and names come from epoch milliseconds, for example 1700000000000.mp4.
     */
    fun createVideoFile() : File {
        val storageDir: File? = this.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        var mediaStorageDir =  File(storageDir, "FarWide")
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir()
        }
        return File(mediaStorageDir, "${System.currentTimeMillis()}.mp4");
    }

    fun createPictureFile() : File {
        // Uses the first external media directory and a "pictures" subfolder; mkdir's result is
        // ignored, so an existing folder is simply reused.
        val output = File(externalMediaDirs.firstOrNull(), "pictures").apply { mkdir() }
        return File(output, "${System.currentTimeMillis()}.jpeg");
    }
}
