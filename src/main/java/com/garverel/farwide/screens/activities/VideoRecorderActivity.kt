/*
 * Shows the video recorder layout; onCreate only inflates activity_video_recorder and holds no
 * recording logic itself.
 */
package com.garverel.farwide.screens.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garverel.farwide.R

class VideoRecorderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_recorder)
    }
}
