package com.garverel.farwide

import java.net.URI

/**
 * The backend setting: when the system property farwide.backend names a base URL (the stub backend on
 * this machine, e.g. http://127.0.0.1:8765), every request of the queue goes there instead, as
 * base + "/" + original host + original path and query. Without it URLs go out unchanged.
 */
object BackendHosts {
    const val PROPERTY = "farwide.backend"

    fun rewrite(url: String): String {
        val base = System.getProperty(PROPERTY) ?: return url
        val uri = URI(url)
        return base.trimEnd('/') + "/" + uri.host + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
