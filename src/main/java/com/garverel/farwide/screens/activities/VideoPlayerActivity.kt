/*
 * Plays one video chosen by the intent extras. A non-empty video_id loads the Vimeo player page
 * into a WebView, and otherwise a non-empty video_url is played through ExoPlayer. When both
 * extras are present, video_id wins. For the ExoPlayer path, onResume starts or resumes playback,
 * and onStop pauses it and releases the player only when the activity is finishing or being
 * recreated. Immersive full-screen mode is reapplied whenever the window regains focus, and the
 * cross button closes the screen.
 */
package com.garverel.farwide.screens.activities

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.garverel.farwide.R

class VideoPlayerActivity : AppCompatActivity() {

    /**
     * Stays null on the Vimeo path, so the lifecycle calls on it do nothing there.
     */
    private var videoPlayer: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        if(supportActionBar != null){
            supportActionBar?.hide()
        }

        // Either extra may be absent; the checks below decide which player is used.
        val videoId = intent.getStringExtra("video_id")
        val videoUrl = intent.getStringExtra("video_url")

        val ivCross = findViewById<ImageView>(R.id.ivCross)
        val videoContainerLayout = findViewById<ConstraintLayout>(R.id.videoContainerLayout)

        if (!videoId.isNullOrEmpty()) {
            val webView = findViewById<WebView>(R.id.webView)
            // The view with id webView is shown here, while the player page itself is loaded into
            // vimeo_webview.
            webView.visibility = View.VISIBLE

            val webviewVimeo = findViewById<WebView>(R.id.vimeo_webview)

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            with(webviewVimeo.settings) {
                javaScriptEnabled = true
                allowFileAccess = true
                pluginState = WebSettings.PluginState.ON
            }

            webviewVimeo.webViewClient =  WebViewClient()
            webviewVimeo.webChromeClient = WebChromeClient()
            webviewVimeo.settings.loadWithOverviewMode = true
            webviewVimeo.settings.useWideViewPort = true
            webviewVimeo.settings.setAppCacheEnabled(true)
            webviewVimeo.settings.domStorageEnabled = true

            // Every navigation with a non-empty URL is loaded inside this same WebView. Returning
            // true stops the system from handing the link to another app.
            webviewVimeo.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    if (!url.isNullOrEmpty()){
                        view.loadUrl(url)
                    }
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The progress bar is hidden only once the player page has finished loading.
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.GONE
                }

                override fun onReceivedError(view: WebView?, req: WebResourceRequest?, rerr: WebResourceError?) {
                    super.onReceivedError(view, req, rerr)
                    rerr?.description?.let {
                        it
                    }?: kotlin.run {
                        "Failed to load url."
                    }
                }
            }
            // Escapes characters such as quotes, < and & so the id cannot break out of the
            // iframe's src attribute. A plain numeric id passes through unchanged.
            val videoIdAttr = TextUtils.htmlEncode(videoId)
            // The page is a black body holding a full-size iframe of the player URL. The query
            // asks for autoplay with sound muted, and the vimeo.com base URL gives the inline page
            // that origin.
            webviewVimeo.loadDataWithBaseURL("https://vimeo.com",
                "<body style=\"background:#000000;padding:0;\">" +
                        "<iframe style=\"background:#00000066;\" src=\"https://player.vimeo.com/video/$videoIdAttr?autoplay=1&muted=1\" " +
                        "width=\"100%\" height=\"100%\" frameborder=“0” allow=\"autoplay; fullscreen;\" " +
                        "allowfullscreen " +
                        "webkitallowfullscreen " +
                        "mozallowfullscreen " +
                        "allowautoplay></iframe></body>", "text/html", "UTF-8", null)
        }
        else {
            if (!videoUrl.isNullOrEmpty()) {
                var video_url = videoUrl
                if (!video_url.startsWith("https:", ignoreCase = true) && !video_url.startsWith("http:", ignoreCase = true)) {
                    video_url = "https:$videoUrl"
                }

                initializeExoPlayer(video_url.toString())
            }
        }

        ivCross.setOnClickListener {
            finish()
        }
    }

    /**
     * Builds the player, swaps the visible views so PlayerView is shown and the web container
     * hidden, attaches the player and prepares the media source. Playback itself starts from
     * onResume.
     */
    private fun initializeExoPlayer(videoUrl: String) {
        try {
            videoPlayer = SimpleExoPlayer.Builder(this).build()
            val playerView = findViewById<PlayerView>(R.id.exoPlayerView)
            playerView.visibility = View.VISIBLE
            val webView = findViewById<WebView>(R.id.webView)
            webView.visibility = View.GONE

            findViewById<PlayerView>(R.id.exoPlayerView)?.player =
                videoPlayer

            val mediaSource = buildMediaSource(videoUrl)
            // Prepare starts loading the media; playback begins once playWhenReady is true, which
            // onResume sets after onCreate.
            videoPlayer ?.prepare(mediaSource)
        } catch (exception: Exception) {
        }
    }

    /**
     * Builds a progressive source, which reads a single media file from the URI rather than an
     * adaptive stream.
     */
    private fun buildMediaSource(videoUrl: String): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(this, "sample")

        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
            Uri.parse(videoUrl)
        )
    }


    override fun onResume() {
        super.onResume()

        // Runs on every return to the foreground, so a player paused in onStop continues from its
        // kept position.
        videoPlayer ?.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        // Pauses on every stop but releases only when finishing or being recreated, so returning
        // from the background keeps the player and its position.
        videoPlayer ?.playWhenReady = false

        if (isFinishing || isChangingConfigurations) {
            releasePlayer()
        }
    }

    private fun releasePlayer() {
        videoPlayer ?.release()
    }

    private fun getMedia(mediaName: String): Uri {
        // A valid URL is parsed as given; any other name is treated as a raw resource, so "intro"
        // maps to the raw/intro resource in this app's package.
        return if (URLUtil.isValidUrl(mediaName)) {
            // Media name is an external URL.
            Uri.parse(mediaName)
        } else {
            // Media name is a raw resource embedded in the app.
            Uri.parse("android.resource://$packageName/raw/$mediaName")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.apply {
            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    // Hide the nav bar and status bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }
}
