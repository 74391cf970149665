/*
 * Forwards every backend request to an injected BackendServiceInterface implementation while
 * offering that same interface itself, so callers hold this controller and the concrete transport
 * is chosen by whoever constructs it. Each override passes its arguments through unchanged and
 * adds no logic, caching or error handling. The behaviour of every call, including when and how
 * completionHandler is invoked, is therefore decided entirely by the injected service.
 */
package com.garverel.farwide

class BackendAPIController(serviceInjection: BackendServiceInterface) : BackendServiceInterface {
     /**
      * Set once in the init block and never reassigned; every method delegates to it.
      */
     private val service: BackendServiceInterface

    init {
        this.service = serviceInjection
    }

    override fun post(
        path: String, params: Map<String, String>, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        // completionHandler is passed by name here, but the positional order matches the
        // interface, so this is equivalent to the positional calls used by the upload methods
        // below.
        service.post(path, params, requestTag, completionHandler = completionHandler)

    }

    override fun postFeedRequest(
        path: String, params: Map<String, String>, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        service.postFeedRequest(path, params, requestTag, completionHandler = completionHandler)
    }

    override fun get(
        path: String,  params: String, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        service.get(path, params, requestTag, completionHandler = completionHandler)
    }

    override fun getAutoSuggestions(
        path: String, params: String, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        service.getAutoSuggestions(path, params, requestTag, completionHandler = completionHandler)
    }

    override fun uploadImage(
        path: String, params: Map<String, String>, imageData: ByteArray, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        service.uploadImage(path, params, imageData, requestTag, completionHandler)
    }

    override fun addCatch(
        path: String, params: Map<String, String>, imageData: ByteArray, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        service.addCatch(path, params, imageData, requestTag, completionHandler)
    }

    override fun uploadMultipleImages(
        path: String, params: Map<String, String>, imageDataArray: ArrayList<ByteArray>, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        service.uploadMultipleImages(path, params, imageDataArray, requestTag, completionHandler)
    }

    override fun uploadMultipleFeedImages(
        path: String, params: Map<String, String>, imageDataArray: ArrayList<ByteArray>, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        service.uploadMultipleFeedImages(path, params, imageDataArray, requestTag, completionHandler)
    }

    override fun uploadFeedImagesAndVideos(
        path: String, params: Map<String, String>, imageDataArray: ArrayList<ByteArray>,
        mediaTypeInfo: ArrayList<Int>, videoThumbsArray: ArrayList<ByteArray>, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        service.uploadFeedImagesAndVideos(path, params, imageDataArray, mediaTypeInfo, videoThumbsArray, requestTag, completionHandler)
    }

    override fun getPlacesSuggestions(
        searchString: String, resultType: String, acessToken: String, requestTag: String,
        completionHandler: (response: String) -> Unit
    ) {
        service.getPlacesSuggestions(searchString, resultType, acessToken, requestTag, completionHandler = completionHandler)
    }

    override fun getPrivateLandData(params: String, requestTag: String,
                                    completionHandler: (response: String) -> Unit) {
        service.getPrivateLandData(params, requestTag, completionHandler = completionHandler)
    }

    /**
     * Takes only a tag, the same kind of value every request method accepts, so a request can be
     * cancelled only through the requestTag it was started with.
     */
    override fun cancelRequest(requestTag: String) {
        service.cancelRequest(requestTag)
    }

    /**
     * Like getAppConf below, this takes no path or requestTag, so the endpoint is settled inside
     * the service and cancelRequest has no tag to target it with.
     */
    override fun getTermsOfService (completionHandler: (response: String) -> Unit) {
        service.getTermsOfService(completionHandler = completionHandler)
    }

    /**
     * Delegates without a callback, so callers get no signal of when the cookies are gone.
     */
    override fun clearCookies () {
        service.clearCookies()
    }

    override fun getAppConf (completionHandler: (response: String) -> Unit) {
        service.getAppConf(completionHandler = completionHandler)
    }


}
