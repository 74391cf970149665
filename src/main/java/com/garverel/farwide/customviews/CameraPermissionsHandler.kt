package com.garverel.farwide.customviews

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class CameraPermissionsHandler(private val activity: Activity) {

    companion object {
        private const val CAMERA_REQ_CODE = 10
    }

    fun hasCameraPermission():Boolean {

        val permissions = arrayOf(
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA),
            ContextCompat.checkSelfPermission(activity,Manifest.permission.READ_EXTERNAL_STORAGE),
            ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE)
        )

        for(p in permissions){
            // One missing permission is enough to make the whole check fail.
            if(p != PackageManager.PERMISSION_GRANTED)return false
        }

        return true
    }

    fun requestCameraPermission() {
        // Keep this order in step with the positional name checks in resultPermissionGranted.
        val permissions = arrayOf(Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ActivityCompat.requestPermissions(activity, permissions, CAMERA_REQ_CODE)
    }

    /**
     * Results are matched by index, so their order must follow the array sent in
     * requestCameraPermission.
     */
    fun resultPermissionGranted(requestCode: Int, permissions: Array<out String>, grantResults: IntArray):Boolean{

        //Check the request code
        if (requestCode != CAMERA_REQ_CODE) return false
        //If the permissions array is empty, the interaction was interrupted and the permission request was cancelled
        if (permissions.isEmpty()) return false
        //Check permission names
        if (permissions[0] != Manifest.permission.CAMERA) return false
        if (permissions[1] != Manifest.permission.READ_EXTERNAL_STORAGE) return false
        if (permissions[2] != Manifest.permission.WRITE_EXTERNAL_STORAGE) return false

        return if (grantResults.all { it == PackageManager.PERMISSION_GRANTED })
             true
        else {
            // A denial that may still be asked again starts a new request at once, and false is returned while it is pending.
            if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
                requestCameraPermission()
            false
        }
    }

}
