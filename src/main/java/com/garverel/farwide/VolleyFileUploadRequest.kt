/*
 * Volley request that sends a multipart/form-data body and hands the raw NetworkResponse to its
 * listener. getBody writes the text fields from getParams first, then the file parts that a
 * subclass returns from getByteData, then the closing boundary. A flag given at construction
 * decides whether file parts take their field names from the map keys or from fixed names. Retries
 * use the timeout and retry count from AppConsts.
 */
package com.garverel.farwide

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException

public open class VolleyFileUploadRequest(
    method: Int,
    url: String,
    listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener,
    uploadToMongoFlag: Boolean = false
) :
    Request<NetworkResponse>(method, url, errorListener) {

    /**
     * While this is null, getHeaders returns Volley's default headers.
     */
    private var headers: Map<String, String>? = null
    private var responseListener: Response.Listener<NetworkResponse>? = listener
    private val divider = "--"
    private val ending = "\r\n"
    /**
     * One boundary per request, taken from the construction time and shared by the content type
     * and every part delimiter in the body.
     */
    private val boundary = "imageRequest" + System.currentTimeMillis()
    /**
     * Copied from the constructor in init; true makes processData use fixed field names.
     */
    private var uploadImageToMongoFlag = false

    init {
        // Uses a custom timeout and retry count with Volley's default backoff multiplier.
        retryPolicy = DefaultRetryPolicy(AppConsts.REQUEST_FILE_TIMEOUT, AppConsts.REQUEST_FILE_RETRY, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        uploadImageToMongoFlag = uploadToMongoFlag
    }


    override fun getHeaders(): Map<String, String> {
        return if (headers == null) {
            super.getHeaders()
        } else headers!!.toMutableMap()
    }


    override fun getBodyContentType(): String {
        return "multipart/form-data;boundary=$boundary"
    }

    /**
     * Each part opens with --boundary and CRLF, and the body ends with --boundary-- and CRLF. If
     * writing throws an IOException, the base Request body is returned instead.
     */
    override fun getBody(): ByteArray {
        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)

        try {
            // populate text payload
            val params = params
            if (null != params && !params.isEmpty()) {
                processParams(dos, params, paramsEncoding)
            }

            // populate data byte payload
            val data = getByteData() as? Map<String, FileDataPart>
            if (null != data && !data.isEmpty()) {
                processData(dos, data)
            }

            // close multipart form data after text and file data
            dos.writeBytes(divider + boundary + divider + ending)

            return bos.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return super.getBody()
    }

    /**
     * Passes the response on unchanged, with cache headers parsed from it; any exception there
     * becomes a ParseError.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        return try {
            Response.success(
                response,
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }

    }

    override fun deliverResponse(response: NetworkResponse) {
        responseListener?.onResponse(response)
    }

    override fun deliverError(error: VolleyError) {
        errorListener?.onErrorResponse(error)
    }

    /**
     * Returns no files by default; subclasses override it to supply file parts keyed by field
     * name.
     */
    @Throws(AuthFailureError::class)
    open fun getByteData(): Map<String, Any>? {
        return null
    }

    // Writes each file part with its content disposition, content type and bytes
    @Throws(IOException::class)
    private fun processData(
        dataOutputStream: DataOutputStream,
        data: Map<String, FileDataPart>
    ) {
        // With the flag set, a thumbnail part is named video_thumbs and a non-empty file is named
        // file, whatever its map key.
        for ((key, value) in data) {
            dataOutputStream.writeBytes(divider + boundary + ending)

            if (uploadImageToMongoFlag) {
                if (value.isThumbNail) {
                    dataOutputStream.writeBytes(
                        "Content-Disposition: form-data; name=\"video_thumbs\"; filename=\"" +
                                value.fileName + "\"" + ending
                    )
                } else {
                    if (value.data.isEmpty()) {
                        dataOutputStream.writeBytes(
                            "Content-Disposition: form-data; " + "\"" + ending
                        )
                    } else {
                        dataOutputStream.writeBytes(
                            "Content-Disposition: form-data; name=\"file\"; filename=\"" +
                                    value.fileName + "\"" + ending
                        )
                    }
                }
            } else {
                dataOutputStream.writeBytes(
                    "Content-Disposition: form-data; name=\"" +
                            key + "\"; filename=\"" + value.fileName + "\"" + ending
                )
            }

            // A Content-Type line is added only when the type is not blank; a null type throws.
            if (value.type!!.trim().isNotEmpty()) {
                dataOutputStream.writeBytes("Content-Type: " + value.type + ending)
            }
            dataOutputStream.writeBytes(ending)

            val fileInputStream = ByteArrayInputStream(value.data)
            // Copies in chunks of at most 1 MiB, with each size recomputed from the bytes left, so
            // 2.5 MiB goes as 1, 1 and 0.5 MiB. Empty data writes no bytes, since a read of length
            // 0 returns 0.
            var bufferSize = Math.min(fileInputStream.available(), 1024 * 1024)
            val buffer = ByteArray(bufferSize)

            var bytesRead = fileInputStream.read(buffer, 0, bufferSize)

            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bufferSize)
                bufferSize = Math.min(fileInputStream.available(), 1024 * 1024)
                bytesRead = fileInputStream.read(buffer, 0, bufferSize)
            }

            // CRLF ends the file part before the next boundary or the closing line.
            dataOutputStream.writeBytes(ending)
        }
    }

    /**
     * Writes each text parameter as a form-data part.
     * @param params Map data payload key value pair
     */

    @Throws(IOException::class)
    private fun processParams(
        dataOutputStream: DataOutputStream,
        params: Map<String, String>,
        encoding: String
    ) {
        try {
            for ((key, value) in params) {
                dataOutputStream.writeBytes(divider + boundary + ending)
                // Text parts carry only the field name, with no Content-Type header.
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"$key\"$ending")
                dataOutputStream.writeBytes(ending)
                // Each value, in the given encoding, is followed by CRLF, which ends the part
                // before the next boundary.
                dataOutputStream.write((value + ending).toByteArray(charset(encoding)))
            }

        } catch (uee: UnsupportedEncodingException) {
            throw RuntimeException(
                "Unsupported encoding not supported: $encoding with error: ${uee.message}",
                uee
            )
        }

    }

}
