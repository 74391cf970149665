package com.garverel.farwide.customviews

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

/**
 * Opens the camera for a small preview picture. The input is the camera to face
 * (Camera.CameraInfo.CAMERA_FACING_*); the result is the picture, or null when cancelled.
 */
class TakePicture : ActivityResultContract<Int, Bitmap?>() {
    override fun createIntent(context: Context, input: Int): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra("android.intent.extras.CAMERA_FACING", input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Bitmap? {
        if (resultCode != Activity.RESULT_OK || intent == null) return null
        @Suppress("DEPRECATION")
        return intent.getParcelableExtra("data")
    }
}
