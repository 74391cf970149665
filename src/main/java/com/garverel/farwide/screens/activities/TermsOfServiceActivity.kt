/*
 * Shows the terms of service fetched from the backend. While the request runs, an animated loader
 * loaded through Glide covers the screen. The returned HTML has its paragraph tags turned into
 * line breaks and is rendered into a scrollable TextView, and then the loader is hidden. The back
 * button simply finishes the activity.
 */
package com.garverel.farwide.screens.activities

import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R

class TermsOfServiceActivity : AppCompatActivity() {

    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_service)

        if (supportActionBar != null) {
            supportActionBar?.hide()
        }

        val tvTerms = findViewById<TextView>(R.id.tvTerms)
        val progressBar = findViewById<FrameLayout>(R.id.progress_bar)
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val ivGifImage = findViewById<ImageView>(R.id.ivGifImage)

        Glide.with(this)
            .load(R.drawable.loader)
            .into(ivGifImage)

        progressBar.visibility = View.VISIBLE
        apiController.getTermsOfService {
            if(!it.isNullOrEmpty()) {
                // Paragraphs become line breaks before rendering, for example "<p>A</p><p>B</p>"
                // becomes "<br/>A<br/><br/>B<br/>".
                val content = it
                    .replace("<p>", "<br/>")
                    .replace("</p>", "<br/>")

                tvTerms.text = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                // Lets the TextView scroll its own content when the text is longer than the view.
                tvTerms.movementMethod = ScrollingMovementMethod.getInstance()
            }
            // The loader is hidden even when the response is empty, so it never stays on screen
            // after the request returns.
            progressBar.visibility = View.GONE
        }

        btnBack.setOnClickListener {
            finish()
        }
    }
}
