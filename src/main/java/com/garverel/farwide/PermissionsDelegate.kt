/*
 * Checks, requests and interprets camera and microphone permissions for one activity.
 * requestCameraPermission asks for both under request code 10. resultGranted must be fed the
 * activity's permission-result callback to decide the outcome and show or hide the activity's
 * no_permission view.
 */
package com.garverel.farwide

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionsDelegate(private val activity: Activity) {

    fun hasCameraPermission(): Boolean {
        val camera = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.CAMERA
        )
        val audio = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.RECORD_AUDIO
        )
        val write = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val read = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val manage =ContextCompat.checkSelfPermission(activity,Manifest.permission.CAPTURE_AUDIO_OUTPUT)

        // Returns true only when both the camera and record-audio permissions are granted.
        return camera == PackageManager.PERMISSION_GRANTED && audio == PackageManager.PERMISSION_GRANTED
    }

    fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            REQUEST_CODE
        )
    }

    /**
     * Returns false for other request codes, for empty results (such as a cancelled request), or
     * for a permission order other than camera then record-audio.
     */
    fun resultGranted(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_CODE) {
            return false
        }

        if (grantResults.isEmpty()) {
            return false
        }

        if (permissions[0] != Manifest.permission.CAMERA) {
            return false
        }

        if (permissions[1] != Manifest.permission.RECORD_AUDIO) {
            return false
        }

        // The layout must contain no_permission, since findViewById's result is assigned to a
        // non-null View.
        val view: View = activity.findViewById(R.id.no_permission)

        // Only the camera grant is checked. On denial, the request is repeated unless the user
        // chose not to be asked again, and the no-permission view is shown.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            view.visibility = View.GONE
            return true
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            requestCameraPermission()
        }
        view.visibility = View.VISIBLE
        return false
    }

    companion object {
        /**
         * Matches the code passed by requestCameraPermission, so resultGranted ignores unrelated
         * results.
         */
        private const val REQUEST_CODE = 10
    }
}
