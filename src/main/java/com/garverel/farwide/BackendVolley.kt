/*
 * Sets up process-wide networking when the Application starts: one Volley request queue whose
 * connections pass every URL through BackendHosts.rewrite, Picasso and Glide loaders that apply
 * the same rewrite, and a default java.net cookie handler backed by PersistentCookieStore.
 * onCreate must run before getInstance returns non-null or requestQueue can be used. Requests are
 * then queued with a tag and cancelled by that tag, and clearCookies empties the shared cookie
 * store.
 */
package com.garverel.farwide

import android.app.Application
import android.net.Uri
import android.text.TextUtils
import android.util.Log

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import com.squareup.picasso.Picasso

import java.io.InputStream

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class BackendVolley : Application() {
    companion object {
        private val TAG: String = BackendVolley::class.java.simpleName
        @Synchronized
        fun getInstance(): BackendVolley? {
            return instance
        }

        private fun setInstance(backendVolley: BackendVolley) {
            instance = backendVolley
        }

        private var instance: BackendVolley? = null
    }

    lateinit var requestQueue: RequestQueue

    private var cookieManager: CookieManager? = null

    override fun onCreate() {
        super.onCreate()
        requestQueue = Volley.newRequestQueue(applicationContext, HurlStack(HurlStack.UrlRewriter { BackendHosts.rewrite(it) }))
        // Picasso's and Glide's picture requests follow the same backend setting as the queue's.
        try {
            Picasso.setSingletonInstance(Picasso.Builder(applicationContext).requestTransformer {
                // Only schemes starting with http are rewritten; content, file and other URIs
                // reach Picasso unchanged.
                if (it.uri?.scheme?.startsWith("http") == true) it.buildUpon().setUri(Uri.parse(BackendHosts.rewrite(it.uri.toString()))).build() else it
            }.build())
        } catch (e: IllegalStateException) {
            // set by an earlier start of the app in this process (tests start it once per test)
        }
        Glide.get(applicationContext).registry.replace(GlideUrl::class.java, InputStream::class.java, object : ModelLoaderFactory<GlideUrl, InputStream> {
            override fun build(factories: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> = object : HttpGlideUrlLoader() {
                // Builds a fresh GlideUrl from the rewritten string and lets the stock
                // HttpGlideUrlLoader do the rest of the loading.
                override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream>? =
                    super.buildLoadData(GlideUrl(BackendHosts.rewrite(model.toStringUrl())), width, height, options)
            }
            override fun teardown() {}
        })
        // Assigned only after the queue and the image loaders are set up, so getInstance does not
        // return an instance whose queue is still uninitialised.
        instance = this
        // HttpURLConnection, which HurlStack uses, consults the default CookieHandler, so cookies
        // from responses are stored and sent again on later queue requests.
        CookieHandler.setDefault(getCookieManager())
    }

    private fun getCookieManager(): CookieManager {
        // Created lazily once and then reused, so onCreate and clearCookies work on the same
        // store.
        return if (cookieManager == null) {
            val cookieStore = PersistentCookieStore(applicationContext)
            CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL).also { cookieManager = it }
        } else {
            cookieManager!!
        }
    }

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        // An empty tag falls back to TAG, the class's simple name, as the untagged overload also
        // does, so cancelPendingRequests(TAG) cancels both kinds.
        request.tag = if (TextUtils.isEmpty(tag)) TAG else tag
        requestQueue.add(request)
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        request.tag = TAG
        requestQueue.add(request)
    }

    fun cancelPendingRequests(tag: Any) {
        requestQueue.cancelAll(tag)
        Log.d("FARWIDE BACKEND VOLLEY", "Cancelled Request:: " + tag)
    }

    fun clearCookies() {
        val cookieMgr = getCookieManager()
        cookieMgr.cookieStore.removeAll()
    }

    fun printCookies() {
    }
}
