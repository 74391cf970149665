// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper), which is not served here:
// hands back the picture it was given, uncropped, as its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Intent result = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE, source);
        if (source != null) {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_URI, source);
            setResult(RESULT_OK, result);
        } else {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_ERROR, new IllegalArgumentException("no picture to crop"));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
