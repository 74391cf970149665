/*
 * Declares the backend operations the app's network layer must provide: posts, gets, single and
 * multiple image uploads, a mixed image and video upload, place and private-land lookups, plus
 * cancellation, cookie clearing and config and terms fetches. Every method returns Unit, so a
 * result reaches the caller only as a String through its completionHandler. Every request method
 * except getTermsOfService and getAppConf also takes a requestTag, the same kind of key
 * cancelRequest accepts.
 */
package com.garverel.farwide

interface BackendServiceInterface {
    fun post(path: String,  params: Map<String, String>, requestTag: String,
            completionHandler: (response: String) -> Unit)

    fun postFeedRequest(path: String,  params: Map<String, String>, requestTag: String,
             completionHandler: (response: String) -> Unit)

    /**
     * Unlike post, params here is one String rather than a map, so the caller builds the parameter
     * text itself.
     */
    fun get(path: String, params: String, requestTag: String,
            completionHandler: (response: String) -> Unit)

    fun getAutoSuggestions(path: String, params: String, requestTag: String,
            completionHandler: (response: String) -> Unit)

    fun uploadImage(path: String,  params: Map<String, String>, imageData: ByteArray, requestTag: String,
             completionHandler: (response: String) -> Unit)

    fun addCatch(path: String,  params: Map<String, String>, imageData: ByteArray, requestTag: String,
                    completionHandler: (response: String) -> Unit)

    fun uploadMultipleImages(path: String,  params: Map<String, String>, imageDataArray: ArrayList<ByteArray>,
            requestTag: String, completionHandler: (response: String) -> Unit)

    fun uploadMultipleFeedImages(path: String,  params: Map<String, String>, imageDataArray: ArrayList<ByteArray>,
            requestTag: String, completionHandler: (response: String) -> Unit)

    /**
     * mediaTypeInfo and videoThumbsArray travel as lists separate from imageDataArray; how their
     * entries line up is left to the implementation.
     */
    fun uploadFeedImagesAndVideos(path: String,  params: Map<String, String>, imageDataArray: ArrayList<ByteArray>,
            mediaTypeInfo: ArrayList<Int>, videoThumbsArray: ArrayList<ByteArray>, requestTag: String,
                                  completionHandler: (response: String) -> Unit)

    fun  getPrivateLandData (params: String, requestTag: String,
            completionHandler: (response: String) -> Unit)

    fun getPlacesSuggestions (searchString: String, resultType: String, acessToken: String,
            requestTag: String,
            completionHandler: (response: String) -> Unit)

    fun cancelRequest(requestTag: String)

    fun getTermsOfService( completionHandler: (response: String) -> Unit)

    fun clearCookies()

    fun getAppConf( completionHandler: (response: String) -> Unit)
}
