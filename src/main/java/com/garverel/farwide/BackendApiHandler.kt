/*
 * Sends the app's HTTP calls through a shared Volley queue and hands each caller a response string
 * through a callback. Most methods build a StringRequest, or a VolleyFileUploadRequest for
 * uploads, pick a host, add a Basic Authorization header where the endpoint needs one, and queue
 * the request under a tag that cancelRequest can later cancel. Successful bodies go to the
 * completion handler as text. Failures are turned into one of two fixed JSON error strings, so
 * callers always parse a JSON-shaped string. If BackendVolley.getInstance() returns null, nothing
 * is queued and the handler is never called.
 */
package com.garverel.farwide

import android.util.Base64
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.net.URLEncoder
import java.nio.charset.Charset

/**
 * Keeps no per-request state: every call builds its own request object, and each anonymous request
 * captures the caller's params and byte arrays until Volley reads them on its own threads.
 */
class BackendApiHandler : BackendServiceInterface{

    /**
     * Used as the log tag and also as the queue tag for getTermsOfService, so cancelRequest(TAG)
     * cancels that request.
     */
    val TAG = BackendApiHandler::class.java.simpleName

    /**
     * Prefix for post, get and the default POST path; callers pass only the trailing endpoint
     * name.
     */
    private val basePath = "https://api.backend.example/user/m-services/"

    /**
     * Feed host on a non-default port, used for the "event" post, postFeedRequest and the feed
     * media uploads.
     */
    private val eventsPath = "https://feeds.backend.example:8080/"

    /**
     * Sent to the handler in place of a body for any failure other than a refused connection;
     * errorCode 1 lets callers tell it apart from the offline case.
     */
    private val unexpectedErrorJson = """{"errorCode":1,"errorMsg":"Error connecting to server.","data":""}"""
    /**
     * Sent only by postRequest's error listener, and only when Volley's error message mentions a
     * ConnectException.
     */
    private val noInternetConnectionErrorJson = """{"errorCode":-100,"errorMsg":"No Internet connection.","data":""}"""

    /**
     * Routes by exact string match: only a path equal to "event" goes to the feed host. "events"
     * or "event/1" still go to basePath.
     */
    override fun post(
        path : String,
        params: Map<String, String>,
        requestTag: String,
        completionHandler: (String) -> Unit) {

        // contentEquals compares the whole character sequence, so this is an equality test, not a
        // prefix test.
        if (path.contentEquals("event")) {
            postRequest(eventsPath + path, params, requestTag, completionHandler)
        } else {
            postRequest(basePath + path, params, requestTag, completionHandler)
        }
    }

    override fun postFeedRequest(
        path : String,
        params: Map<String, String>,
        requestTag: String,
        completionHandler: (String) -> Unit) {
        postRequest(eventsPath + path, params, requestTag, completionHandler)
    }

    /**
     * Form-encoded POST shared by post and postFeedRequest, and the only request here that
     * re-decodes its body and reports the offline case separately.
     */
    private fun postRequest (path: String, params: Map<String, String>, requestTag: String, completionHandler: (String) -> Unit) {

        val stringRequest = object : StringRequest(Request.Method.POST, path,
            Response.Listener { response ->

                try {
                    // Undoes a Latin-1 decode. When the response has no charset, Volley decodes it
                    // as ISO-8859-1, so a UTF-8 "é" (bytes C3 A9) arrives as two characters.
                    // Re-encoding them to Latin-1 restores C3 A9, and decoding those as UTF-8
                    // gives "é" back.
                    var s = String(response.toByteArray(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8"))
                    completionHandler(s)
                }  catch (e: Exception) {
                    e.printStackTrace()
                    Log.d(TAG, "/Error: " + e.toString())
                    completionHandler(unexpectedErrorJson)
                }
            }, Response.ErrorListener { error ->
                Log.d(TAG, "/Error: " + error)
                // error.message may be null; the safe call then yields null, the == true test
                // fails, and the generic error JSON is sent.
                if (error.message?.contains("ConnectException") == true) {
                    completionHandler(noInternetConnectionErrorJson)
                }
                else {
                    completionHandler(unexpectedErrorJson)
                }
            })
        {
            // Volley form-encodes this map as the POST body, so values must already be strings.
            override fun getParams(): Map<String, String> {
                return params
            }


            // Rebuilt on every call because Volley asks for headers when it sends the request.
            // NO_WRAP keeps Base64 from adding a line break, which would corrupt the header value.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val auth = "API_USER:API_PASSWORD";
                val auth_base64 = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP);

                headers.put("Authorization", "Basic " + auth_base64)
                return headers
            }
        }

        // No retries, so each POST is sent at most once and a slow server cannot receive
        // duplicates from Volley retries.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(AppConsts.REQUEST_POST_TIMEOUT,
            AppConsts.REQUEST_POST_RETRY,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The tag groups this request with any others queued under the same tag, so a single
        // cancelRequest call cancels all of them together.
        BackendVolley.getInstance()?.addToRequestQueue(stringRequest, requestTag)
    }

    override fun clearCookies() {
        BackendVolley.getInstance()?.clearCookies()
    }

    /**
     * Fixed-URL GET with no auth header and no custom retry policy, so Volley's default timeout
     * and retry apply. The body is passed on without the Latin-1 re-decode used in postRequest.
     */
    override fun getAppConf(completionHandler: (String) -> Unit) {

        val stringRequest = object : StringRequest(Request.Method.GET, "https://api.backend.example/user/m-services/appConfigData",
            Response.Listener { response ->

                try {
                    completionHandler(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d(TAG, "/BACKEND Error: " + e.printStackTrace())
                    completionHandler(unexpectedErrorJson)
                }
            }, Response.ErrorListener { error ->
                Log.d(TAG, "/BACKEND Error: " + error)
                completionHandler(unexpectedErrorJson)
            }) {
        }
        // Always tagged "conf", so overlapping calls share one tag and cancel together.
        BackendVolley.getInstance()?.addToRequestQueue(stringRequest, "conf")

    }

    /**
     * Cancels every pending request queued with this tag. A request that has already finished is
     * not affected, and its handler may already have run.
     */
    override fun cancelRequest(requestTag: String) {
        BackendVolley.getInstance()?.cancelPendingRequests(requestTag);
    }

    /**
     * Builds a geocoding request to Mapbox's public places endpoint. Only the search text is
     * escaped; the type filter and the token are appended as given.
     */
    override fun getPlacesSuggestions(
        searchString: String,
        resultType: String,
        acessToken: String,
        requestTag: String,
        completionHandler: (String) -> Unit
    ) {
        // URLEncoder form-encodes the text, so "New York" becomes "New+York". A resultType holding
        // "&" or spaces would change the query, so callers must pass it already URL-safe.
        val url = "https://api.mapbox.com/geocoding/v5/mapbox.places/" + URLEncoder.encode(searchString, "UTF-8") + ".json?types=" + resultType + "&access_token=" + acessToken
        val stringRequest = object : StringRequest(Request.Method.GET, url,
            Response.Listener { response ->

                try {
                    completionHandler(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d(TAG, "/BACKEND Error: " + e.printStackTrace())
                    completionHandler(unexpectedErrorJson)
                }
            }, Response.ErrorListener { error ->
                Log.d(TAG, "/BACKEND Error: " + error)
                completionHandler(unexpectedErrorJson)
            }) {
        }
        BackendVolley.getInstance()?.addToRequestQueue(stringRequest, requestTag)

    }

    /**
     * params is a ready-made query suffix, not a map. It is concatenated as given, so path "items"
     * with params "?id=5" gives ".../m-services/items?id=5"; the caller must supply the "?" and
     * the "&" separators.
     */
    override fun get(path: String, params: String, requestTag: String, completionHandler: (String) -> Unit) {
        val url = basePath + path + params

        val stringRequest = object : StringRequest(Request.Method.GET, url,
            Response.Listener { response ->

                try {
                    completionHandler(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d(TAG, "/BACKEND Error: " + e.printStackTrace())
                    completionHandler(unexpectedErrorJson)
                }
            }, Response.ErrorListener { error ->
                Log.d(TAG, "/BACKEND Error: " + error)
                completionHandler(unexpectedErrorJson)
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val auth = "API_USER:API_PASSWORD";
                val auth_base64 = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP);
                val authHeader = "Basic " + auth_base64;
                // Declared on a GET that has no body; the Authorization entry is the part the
                // endpoint needs.
                headers.put("Content-Type", "text/html")
                headers.put("Authorization", authHeader)
                return headers
            }
        }
        // Unlike the POST path, this keeps Volley's default retry count, so a slow GET may be sent
        // again once the REQUEST_TIMEOUT window runs out.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(AppConsts.REQUEST_TIMEOUT,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        BackendVolley.getInstance()?.addToRequestQueue(stringRequest, requestTag)
    }

    /**
     * The query ends with "robust_id=", so getPrivateLandData's params must be just the id value,
     * plus any further raw query text.
     */
    private val reportAllBasePath = "https://cdn-query.backend.example/0/query?where=robust_id="
    /**
     * No Authorization header is added for this host, and its response goes to the handler as
     * received.
     */
    override fun getPrivateLandData(params: String, requestTag: String, completionHandler: (String) -> Unit) {
        val url = reportAllBasePath + params

        val stringRequest = object : StringRequest(Request.Method.GET, url,
                Response.Listener { response ->

                    try {
                        completionHandler(response)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.d(TAG, "/BACKEND Error: " + e.printStackTrace())
                        completionHandler(unexpectedErrorJson)
                    }
                }, Response.ErrorListener { error ->
            Log.d(TAG, "/BACKEND Error: " + error)
            completionHandler(unexpectedErrorJson)
        }) {
        }
        stringRequest.setRetryPolicy(DefaultRetryPolicy(AppConsts.REQUEST_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        BackendVolley.getInstance()?.addToRequestQueue(stringRequest, requestTag)
    }

    /**
     * Same URL scheme as get, concatenating path and a raw params suffix, but on a different host
     * and with Volley's default retry policy.
     */
    override fun getAutoSuggestions(
        path: String,
        params: String,
        requestTag: String,
        completionHandler: (String) -> Unit
    ) {
        val url = "https://www.backend.example/user/services/" + path + params

        val stringRequest = object : StringRequest(Request.Method.GET, url,
            Response.Listener { response ->

                try {
                    completionHandler(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d(TAG, "/BACKEND Error: " + e.printStackTrace())
                    completionHandler(unexpectedErrorJson)
                }
            }, Response.ErrorListener { error ->
                Log.d(TAG, "/BACKEND Error: " + error)
                completionHandler(unexpectedErrorJson)
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val auth = "API_USER:API_PASSWORD"
                val auth_base64 = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
                val authHeader = "Basic $auth_base64"
                headers.put("Content-Type", "text/html")
                headers.put("Authorization", authHeader)
                return headers
            }
        }
        BackendVolley.getInstance()?.addToRequestQueue(stringRequest, requestTag)
    }

    /**
     * Fixed-URL GET with no auth header; the caller supplies no tag, so it is queued under TAG.
     */
    override fun getTermsOfService( completionHandler: (String) -> Unit) {

        val stringRequest = object : StringRequest(Request.Method.GET, "https://api.backend.example/user/m-services/terms",
            Response.Listener { response ->

                try {
                    completionHandler(response)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d(TAG, "/BACKEND Error: " + e.printStackTrace())
                    completionHandler(unexpectedErrorJson)
                }
            }, Response.ErrorListener { error ->
                Log.d(TAG, "/BACKEND Error: " + error)
                completionHandler(unexpectedErrorJson)
            }) {
        }
        BackendVolley.getInstance()?.addToRequestQueue(stringRequest, TAG)

    }

    /**
     * Uploads a single JPEG as a multipart part named "imageFile" alongside the form fields in
     * params.
     */
    override fun uploadImage(
        path: String,
        params: Map<String, String>,
        imageData: ByteArray,
        requestTag: String,
        completionHandler: (String) -> Unit) {

        val url = "https://api.backend.example/user/m-services/" + path

        // An empty image returns before anything is queued, and the completion handler is not
        // called, so callers waiting on it get no reply.
        if (imageData.isEmpty()) return

            val multipartRequest = object : VolleyFileUploadRequest(Request.Method.POST, url,
            Response.Listener {
                // Decodes the raw network bytes with the platform's default charset; multipart
                // responses skip the Latin-1 handling used in postRequest.
                val resultResponse = String(it.data)
                completionHandler(resultResponse)
            },
            Response.ErrorListener {
                val errorMessage = "error is: $it"
                println(errorMessage)
                completionHandler(unexpectedErrorJson)
            }) {

            // Named getByteData, this map supplies the file parts; the local map named params
            // shadows the method's params only inside this function.
            override fun getByteData(): Map<String, FileDataPart> {
                val params = HashMap<String, FileDataPart>()
                params["imageFile"] = FileDataPart("image", imageData, "image/jpeg")
                return params
            }

            // Here params is the outer method argument, the text form fields sent beside the file
            // part.
            override fun getParams(): Map<String, String> {
                return params
            }

                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    val auth = "API_USER:API_PASSWORD"
                    val auth_base64 = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
                    headers.put("Authorization", "Basic $auth_base64")
                    return headers
                }
        }
        BackendVolley.getInstance()?.addToRequestQueue(multipartRequest, requestTag)
    }

    /**
     * Works like uploadImage, with two differences: the part is named "file", and an empty
     * imageData is not rejected, so it still sends a zero-length part.
     */
    override fun addCatch(
        path: String,
        params: Map<String, String>,
        imageData: ByteArray,
        requestTag: String,
        completionHandler: (String) -> Unit) {

        val url = "https://api.backend.example/user/m-services/" + path

        val multipartRequest = object : VolleyFileUploadRequest(Request.Method.POST, url,
            Response.Listener {
                val resultResponse = String(it.data)
                completionHandler(resultResponse)
            },
            Response.ErrorListener {
                val errorMessage = "error is: $it"
                println(errorMessage)
                completionHandler(unexpectedErrorJson)
            }) {

            override fun getByteData(): Map<String, FileDataPart> {
                val params = HashMap<String, FileDataPart>()
                params["file"] = FileDataPart("image", imageData, "image/jpeg")
                return params
            }

            override fun getParams(): Map<String, String> {
                return params
            }
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val auth = "API_USER:API_PASSWORD"
                val auth_base64 = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
                headers.put("Authorization", "Basic $auth_base64")
                return headers
            }

        }
        BackendVolley.getInstance()?.addToRequestQueue(multipartRequest, requestTag)

    }

    /**
     * Rejects an empty list with no callback, then delegates to uploadMultipleImagesToServer with
     * the default false flag on the main services host.
     */
    override fun uploadMultipleImages(
        path: String,
        params: Map<String, String>,
        imageDataArray: ArrayList<ByteArray>,
        requestTag: String,
        completionHandler: (String) -> Unit) {
        val url = "https://api.backend.example/user/m-services/" + path
        if (imageDataArray.isEmpty()) return
        uploadMultipleImagesToServer(url, params, imageDataArray, requestTag, completionHandler)
    }

    /**
     * Feed-host version of the multi-image upload, with its own part naming and true passed as the
     * request's final constructor argument.
     */
    override fun uploadMultipleFeedImages(
        path: String,
        params: Map<String, String>,
        imageDataArray: ArrayList<ByteArray>,
        requestTag: String,
        completionHandler: (String) -> Unit) {
        val url = "https://feeds.backend.example:8080/" + path
        if (imageDataArray.isEmpty()) return

            val multipartRequest = object : VolleyFileUploadRequest(Request.Method.POST, url,
            Response.Listener {
                val resultResponse = String(it.data)
                completionHandler(resultResponse)
            },
            Response.ErrorListener {
                val errorMessage = "error is: $it"
                println(errorMessage)
                completionHandler(unexpectedErrorJson)
            }, true) {

            // Part keys are the list indexes as strings. Three images give keys "0", "1" and "2",
            // with file names image0.jpg to image2.jpg.
            override fun getByteData(): MutableMap<String, FileDataPart> {
                var counter = -1
                val params = HashMap<String, FileDataPart>()
                for (imageByteData in imageDataArray) {
                    counter++
                    params[counter.toString()] = FileDataPart(
                        "image" + counter + ".jpg",
                        imageByteData,
                        "image/jpeg"
                    )
                }
                return params
            }

                override fun getParams(): Map<String, String> {
                    return params
                }

                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    val auth = "API_USER:API_PASSWORD"
                    val auth_base64 = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
                    headers.put("Authorization", "Basic $auth_base64" )
                    return headers
                }
        }
        BackendVolley.getInstance()?.addToRequestQueue(multipartRequest, requestTag)
    }

    /**
     * Uploads mixed media. Each byte array's type comes from mediaTypeInfo at the same index and
     * decides the file extension, the MIME type and the final FileDataPart flag.
     */
    override fun uploadFeedImagesAndVideos(
        path: String,
        params: Map<String, String>,
        imageDataArray: ArrayList<ByteArray>,
        mediaTypeInfo: ArrayList<Int>,
        videoThumbsArray: ArrayList<ByteArray>,
        requestTag: String,
        completionHandler: (String) -> Unit) {
        val url = "https://feeds.backend.example:8080/" + path
        // Only imageDataArray decides whether anything is sent; an empty list returns without
        // calling the handler.
        if (imageDataArray.isEmpty()) return

            val multipartRequest = object : VolleyFileUploadRequest(Request.Method.POST, url,
                Response.Listener {
                    val resultResponse = String(it.data)
                    completionHandler(resultResponse)
                },
                Response.ErrorListener {
                    val errorMessage = "error is: $it"
                    println(errorMessage)
                    completionHandler(unexpectedErrorJson)
                }, true) {

            override fun getByteData(): MutableMap<String, FileDataPart> {
                var counter = -1
                val params = HashMap<String, FileDataPart>()
                for (imageByteData in imageDataArray) {
                    counter++
                    var type = -1
                    try {

                        // When mediaTypeInfo is shorter than imageDataArray, the lookup throws,
                        // the exception is swallowed and type stays -1, so that item is sent as a
                        // plain JPEG.
                        type = mediaTypeInfo[counter]
                    } catch (e: Exception) {
                    }

                    // With types [VIDEO, THUMBNAIL] and three items, part "0" becomes image0.mp4
                    // (video/mp4), "1" becomes a thumbnail image1.jpg and "2" becomes a plain
                    // image2.jpg.
                    if (type == Util.MEDIA_TYPE_VIDEO) {
                        params[counter.toString()] = FileDataPart(
                            "image" + counter + ".mp4",
                            imageByteData,
                            "video/mp4",
                            false
                        )
                    } else if (type == Util.MEDIA_TYPE_THUMBNAIL) {
                        // The last FileDataPart argument is true only for a video thumbnail.
                        params[counter.toString()] = FileDataPart(
                            "image" + counter + ".jpg",
                            imageByteData,
                            "image/jpeg",
                            true
                        )
                    } else {
                        // Any type value other than video or thumbnail, including the -1 fallback,
                        // lands here.
                        params[counter.toString()] = FileDataPart(
                            "image" + counter + ".jpg",
                            imageByteData,
                            "image/jpeg",
                            false
                        )
                    }
                }
                return params
            }

                override fun getParams(): Map<String, String> {
                    return params
                }

                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    val auth = "API_USER:API_PASSWORD"
                    val auth_base64 = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
                    headers.put("Authorization", "Basic $auth_base64")
                    return headers
                }
        }
        BackendVolley.getInstance()?.addToRequestQueue(multipartRequest, requestTag)
    }


    /**
     * Shared multipart sender for uploadMultipleImages. The last parameter is passed unchanged as
     * the request's final constructor argument and defaults to false.
     */
    private fun uploadMultipleImagesToServer(
        postURL: String,
        params: Map<String, String>,
        imageDataArray: ArrayList<ByteArray>,
        requestTag: String,
        completionHandler: (String) -> Unit,
        uploadImageToMongoFlag: Boolean = false
    ) {

        val multipartRequest = object : VolleyFileUploadRequest(Request.Method.POST, postURL,
            Response.Listener {
                val resultResponse = String(it.data)
                completionHandler(resultResponse)
            },
            Response.ErrorListener {
                val errorMessage = "error is: $it"
                println(errorMessage)
                completionHandler(unexpectedErrorJson)
            },
            uploadImageToMongoFlag
        ) {

            // Keys run "0", "1", ... in list order, but the file names carry no extension here
            // ("image0", "image1"), unlike the ".jpg" names in the feed uploads.
            override fun getByteData(): Map<String, FileDataPart> {
                var counter = -1
                val params = HashMap<String, FileDataPart>()
                for ( imageByteData in imageDataArray) {
                    counter++
                    params[counter.toString()] = FileDataPart("image" + counter, imageByteData, "image/jpeg")
                }
                return params
            }

            override fun getParams(): Map<String, String> {
                return params
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val auth = "API_USER:API_PASSWORD"
                val auth_base64 = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
                val authHeader = "Basic $auth_base64"
                // Sets the same Basic header as the other authenticated requests, using index
                // assignment instead of put.
                headers["Authorization"] = authHeader
                return headers
            }
        }
        BackendVolley.getInstance()?.addToRequestQueue(multipartRequest, requestTag)
    }
}
