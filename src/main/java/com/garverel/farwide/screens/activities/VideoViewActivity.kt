/*
 * Plays a video whose URI string arrives in the "videoUri" intent extra, using a MediaController
 * anchored to the VideoView and starting playback at once. The parsed URI is kept in a field so
 * the Next button can finish the screen only when a video was given. The close icon clears the
 * shared photo/video selection through Util before finishing.
 */
package com.garverel.farwide.screens.activities

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.garverel.farwide.R
import com.garverel.farwide.Util

class VideoViewActivity : AppCompatActivity() {

    private var videoUri: Uri? = null
    private lateinit var ivCloseButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        supportActionBar?.hide()

        val videoView = findViewById<VideoView>(R.id.videoView)
        ivCloseButton = findViewById(R.id.ivCloseButton)

        val mediaController = MediaController(this)
        // A missing or empty extra leaves videoUri null, so playback is never set up and tapping
        // tvNext does nothing.
        val videoUriString = intent.getStringExtra("videoUri")
        if(!videoUriString.isNullOrEmpty()){
            videoUri = Uri.parse(videoUriString)
        }

        videoUri?.let {
            mediaController.setAnchorView(videoView)
            videoView.setMediaController(mediaController)
            videoView.setVideoURI(it)
            videoView.requestFocus()
            videoView.start()
        }

        findViewById<TextView>(R.id.tvNext).setOnClickListener {
            videoUri?.let{ finish() }
        }

        // Unlike tvNext, closing also calls Util.clearSelectedPhotoVideosList, and it finishes
        // whether or not a video was loaded.
        ivCloseButton.setOnClickListener {
            Util.clearSelectedPhotoVideosList()
            finish()
        }
    }

}
