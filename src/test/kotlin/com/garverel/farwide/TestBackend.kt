package com.garverel.farwide

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText

import com.garverel.farwide.screens.activities.LoginActivity
import com.garverel.stubbackend.StubBackend

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/**
 * The shared test helper: the stub backend (started once per JVM on a free port, the app pointed at
 * it through farwide.backend), a seeded user signed in through LoginActivity, and a bounded wait
 * that runs the main looper (Volley answers on it from its own threads).
 */
object TestBackend {
    const val EMAIL = "hunter@farwide.example"
    const val PASSWORD = "hunter123"

    private var backend: StubBackend? = null

    @Synchronized
    fun start(): StubBackend {
        val b = backend ?: StubBackend.start(0).also { backend = it }
        System.setProperty(BackendHosts.PROPERTY, b.baseUrl())
        return b
    }

    /** Signs in through the login screen and waits until it opens the next screen. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD) {
        start()
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        controller.pause().stop().destroy()
    }

    /** Forgets the stored sign-in and the session cookie. */
    fun signOut() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("login-status", Context.MODE_PRIVATE).edit().clear().commit()
        app.getSharedPreferences("user-info", Context.MODE_PRIVATE).edit().clear().commit()
        BackendVolley.getInstance()?.clearCookies()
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
