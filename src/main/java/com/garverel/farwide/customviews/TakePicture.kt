package com.garverel.farwide.customviews

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore

import androidx.activity.result.contract.ActivityResultContract

/**
 * Camera capture that returns the preview bitmap; the input names the camera to open
 * (Camera.CameraInfo.CAMERA_FACING_BACK / _FRONT).
 */
class TakePicture : ActivityResultContract<Int, Bitmap?>() {

    override fun createIntent(context: Context, input: Int): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra("android.intent.extras.CAMERA_FACING", input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Bitmap? {
        if (intent == null || resultCode != Activity.RESULT_OK) return null
        return intent.getParcelableExtra("data")
    }
}
