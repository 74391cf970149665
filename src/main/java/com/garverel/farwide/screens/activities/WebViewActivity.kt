/*
 * Shows the page from the "URL" extra in a full-screen WebView, titled by the "TITLE" extra or the
 * app name. The WebViewClient keeps link navigation inside the same view. It hides the progress
 * bar either when the page finishes or when an error arrives, depending on "sourceFrom", and
 * closes the screen for one main-frame error code. A missing or empty URL only shows a toast, and
 * the WebView is not set up. The close icon finishes the activity in every case.
 */
package com.garverel.farwide.screens.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.garverel.farwide.R

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        this.supportActionBar?.hide()
        val title:String = intent.getStringExtra("TITLE") ?: getString(R.string.app_name)
        val urlString:String? = intent.getStringExtra("URL")
        // sourceFrom decides when the spinner hides: for "AreaCard" only onReceivedError hides it,
        // and for any other value, null included, onPageFinished does.
        val sourceFrom:String? = intent.getStringExtra("sourceFrom")
        if(urlString.isNullOrEmpty()){
            Toast.makeText(this, "Failed to load url", Toast.LENGTH_SHORT).show()
        }else {

            val tvAreaName = findViewById<TextView>(R.id.tvAreaName)
            tvAreaName.text = if(title.isNullOrEmpty()) getString(R.string.app_name) else title


            val webView = findViewById<WebView>(R.id.webView)
            webView.webViewClient = object : WebViewClient() {

                // Returning true stops the system from handling the link itself. A non-empty URL
                // is loaded into this same view, and a null or empty one is ignored, so the
                // current page stays.
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    url?.let {
                        if(it.isNotEmpty()){
                            view.loadUrl(it)
                        }
                    }
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if(sourceFrom != "AreaCard"){
                        findViewById<ProgressBar>( R.id.progressBar).visibility = View.GONE
                    }
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)

                    val description = if (error?.description == null || error.description.isEmpty()) "Failed to load url." else error.description
                    if(sourceFrom == "AreaCard") {
                        findViewById<ProgressBar>( R.id.progressBar).visibility = View.GONE
                    }
                    // Only error code -2 on the main frame closes the screen; any other error leaves the page open.
                    error?.let{ errObj ->
                        if(errObj.errorCode == -2 && request?.isForMainFrame == true){
                            Toast.makeText(this@WebViewActivity, "Failed to load. Invalid URL", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }
                }
            }//webViewClient

            // Pinch zoom works but no zoom buttons are drawn. Pages honour their viewport width
            // and open zoomed out to fit. JavaScript and DOM storage are on for script-driven
            // pages.
            val settings: WebSettings = webView.settings
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.domStorageEnabled = true
            settings.javaScriptEnabled = true

            // The bar is shown before loading starts and is hidden later by one of the client
            // callbacks above.
            val progressBar = findViewById<ProgressBar>( R.id.progressBar)
            progressBar.visibility = View.VISIBLE

            if (!urlString.isNullOrEmpty()) {
                findViewById<WebView>( R.id.webView).loadUrl(urlString)
            }
        }
        findViewById<ImageView>(R.id.ivCloseView).setOnClickListener {
            finish()
        }
    }

}
