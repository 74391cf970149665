package com.garverel.farwide.customviews

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

/**
 * Camera capture returning the preview bitmap (null when cancelled); the Int input is not used.
 */
class TakePicture : ActivityResultContract<Int, Bitmap?>() {
    override fun createIntent(context: Context, input: Int?): Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

    override fun parseResult(resultCode: Int, intent: Intent?): Bitmap? =
        if (resultCode != Activity.RESULT_OK) null else intent?.getParcelableExtra("data")
}
