package com.garverel.farwide

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import com.garverel.farwide.screens.activities.GalleryPhotoVideoInfo
import com.garverel.farwide.screens.viewmodels.LoginResult
import com.garverel.farwide.screens.viewmodels.LoginViewModel
import com.garverel.stubbackend.StubBackend
import com.google.firebase.FirebaseApp
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import com.squareup.picasso.PicassoProvider

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.time.Duration

/**
 * The shared test helper: the stub backend (started once per JVM on a free port, the app pointed at
 * it through farwide.backend; Firebase set up as its provider does on a device), a seeded user signed in through the app's LoginViewModel with what
 * LoginActivity stores on success, and a bounded wait that runs the main looper (Volley answers on
 * it from its own threads).
 */
object TestBackend {
    const val EMAIL = "hunter@farwide.example"
    const val PASSWORD = "hunter123"

    private var backend: StubBackend? = null

    @Synchronized
    fun start(): StubBackend {
        val b = backend ?: StubBackend.start(0).also { backend = it }
        System.setProperty(BackendHosts.PROPERTY, b.baseUrl())
        // On a device FirebaseInitProvider (named in the manifest) does this before the app starts.
        val app = RuntimeEnvironment.getApplication()
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        // ... and FacebookInitProvider starts the Facebook SDK (sign-out and sign-in screens use it).
        if (!FacebookSdk.isInitialized()) Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.garverel.farwide.FacebookInitProvider")
        // likewise Picasso's provider, which hands Picasso its context
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
        return b
    }

    /** Signs in (session cookie, prefs login-status and user-info, Util's user fields); returns the user JSON. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD): JSONObject {
        start()
        var result: LoginResult? = null
        val viewModel = LoginViewModel()
        viewModel.loginResult.observeForever { result = it }
        viewModel.authenticate(email, password)
        waitUntil { result != null }
        check(result!!.error == 0) { "sign-in failed: " + result!!.errorMessage }
        val userJson = result!!.userDataJson!!
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("login-status", Context.MODE_PRIVATE).edit().putBoolean("login-status", true).commit()
        app.getSharedPreferences("user-info", Context.MODE_PRIVATE).edit().putString("user-info", userJson).commit()
        val user = JSONObject(userJson)
        Util.feedUserId = user.optString("mongo_id")
        Util.userSeq = user.optString("user_seq")
        Util.userName = user.optString("fname") + " " + user.optString("lname")
        return user
    }

    /** Grants what MainActivity asks for at start, so its permission screen doesn't open first. */
    fun grantMainScreenPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Forgets the stored sign-in and the session cookie. */
    fun signOut() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("login-status", Context.MODE_PRIVATE).edit().clear().commit()
        app.getSharedPreferences("user-info", Context.MODE_PRIVATE).edit().clear().commit()
        BackendVolley.getInstance()?.clearCookies()
    }

    /** What the photo picker hands back for [picker]: a small JPEG named [name], chosen through Util, RESULT_OK. */
    fun returnAPhoto(activity: Activity, picker: Intent, name: String) {
        val photo = File(activity.cacheDir, name)
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        Util.setSelectedPhotoVideosList(arrayListOf(GalleryPhotoVideoInfo(100, Uri.fromFile(photo))))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent())
    }

    /** Taps [view] as a finger does: at the middle of its part on screen, through its window, so a view drawn over it takes the tap instead. */
    fun tapOnScreen(view: View) {
        val r = Rect()
        val finger = 24 * view.resources.displayMetrics.density
        check(view.isShown && view.getGlobalVisibleRect(r) && r.width() >= finger && r.height() >= finger) { "not on screen: $view" }
        val t = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0))
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Drags a finger [dy] px down (negative: up) from the middle of [view]'s part on screen, through its window, in ten moves. */
    fun dragOnScreen(view: View, dy: Float) {
        val r = Rect()
        check(view.isShown && view.getGlobalVisibleRect(r)) { "not on screen: $view" }
        val t = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0))
        for (i in 1..10) view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, r.exactCenterX(), r.exactCenterY() + dy * i / 10, 0))
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY() + dy, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper, its clock following real time, until condition holds; fails after timeoutMs. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            Thread.sleep(10)
        }
    }
}
