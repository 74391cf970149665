/*
 * Keeps HTTP cookies in memory, grouped by a URI built from each cookie's domain and path. It also
 * writes every cookie as JSON into a private SharedPreferences file, so the cookies survive
 * restarts. The constructor reads all saved entries back, taking the URI from the key text before
 * the first '|'. add replaces any cookie of the same name under that URI and writes it through,
 * and remove drops it from both places. get and getCookies match stored URIs against a request by
 * domain and path, and purge expired cookies as they go.
 */
package com.garverel.farwide

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.net.URISyntaxException
import java.util.Date

class PersistentCookieStore(val context: Context) : CookieStore {

    private val SP_COOKIE_STORE = "cookieStore"
    private val SP_KEY_DELIMITER = "|"
    /**
     * The pipe is escaped because split reads this as a regex, where a bare '|' means alternation.
     */
    private val SP_KEY_DELIMITER_REGEX = "\\" + SP_KEY_DELIMITER

    private val cookieSharedPreferences: SharedPreferences =
        context.getSharedPreferences(SP_COOKIE_STORE, Context.MODE_PRIVATE)
    /**
     * Each set holds one cookie per name, because add removes same-named cookies and the
     * preference keys pair the URI with the name.
     */
    private val allCookies: MutableMap<URI, MutableSet<DatedCookie>> = mutableMapOf()

    init {
        cookieSharedPreferences.all.entries.map { savedCookie ->
            val key = savedCookie.key
            val cookieComponents = key.split(SP_KEY_DELIMITER_REGEX.toRegex(), 2)
            val uri = URI(cookieComponents[0])
            // A null Gson result aborts construction, and a stored value that is not a String
            // fails the cast.
            val cookie = Gson().fromJson(
                savedCookie.value as String,
                DatedCookie::class.java
            ) ?: throw NullPointerException()

            val cookies = allCookies.getOrPut(uri) { mutableSetOf() }
            cookies.add(cookie)
        }
    }

    private fun netscapeDomainMatches(domain: String?, host: String?): Boolean {
        if (domain == null || host == null) {
            return false
        }
        val isLocalDomain = ".local".equals(domain, ignoreCase = true)
        var embeddedDotInDomain = domain.indexOf('.')
        if (embeddedDotInDomain == 0) {
            embeddedDotInDomain = domain.indexOf('.', 1)
        }
        if (!isLocalDomain && (embeddedDotInDomain == -1 || embeddedDotInDomain == domain.length - 1)) {
            return false
        }
        val embeddedDotInHost = host.indexOf('.')
        if (embeddedDotInHost == -1 && isLocalDomain) {
            return true
        }
        val domainLength = domain.length
        val lengthDiff = host.length - domainLength
        if (lengthDiff == 0) {
            return host.equals(domain, ignoreCase = true)
        } else if (lengthDiff > 0) {
            val H = host.substring(lengthDiff)
            return H.equals(domain, ignoreCase = true)
        } else if (lengthDiff == -1) {
            if (domain[0] == '.') {
                val D = domain.substring(1)
                return host.equals(D, ignoreCase = true)
            }
        }
        return false
    }

    /**
     * Rebuilds uri as http with only its host, dropping port, path and query; on a syntax error
     * the input comes back unchanged.
     */
    private fun getEffectiveURI(uri: URI?): URI? {
        if (uri == null) {
            return null
        }

        var effectiveURI = uri

        try {
            effectiveURI = URI(
                "http",
                uri.host,
                null,
                null,
                null
            )
        } catch (ignored: URISyntaxException) {
        }

        return effectiveURI
    }

    @Synchronized
    private fun getValidCookies(uri: URI): MutableList<HttpCookie> {
        val cookies = allCookies.keys.filter {
            netscapeDomainMatches(it.host, uri.host) && checkPathsMatch(it.path, uri.path)
        }
            .map { cookieUri ->
                val cookies = allCookies[cookieUri] ?: emptySet<DatedCookie>()
                cookies.filter {
                    // maxAge is in seconds, so maxAge 3600 on a cookie created at time t expires
                    // at t + 3,600,000 ms. A maxAge of zero is expired at once, and a negative
                    // maxAge is never treated as expired here.
                    val maxValidTime = it.creationDate.time + it.cookie.maxAge * 1000
                    var isExpired = false
                    if (it.cookie.maxAge >= 0) {
                        isExpired = Date().time >= maxValidTime
                    }
                    isExpired
                }
                    .map {
                        remove(cookieUri, it.cookie)
                    }
                // Returns the set as it stands after the removals above.
                allCookies[cookieUri] ?: emptySet()
            }
            .flatten().map {
                it.cookie
            }.toMutableList()
        printCookies()
        return cookies
    }

    private fun checkDomainsMatch(cookieHost: String?, requestHost: String): Boolean {
        return requestHost == cookieHost || requestHost.endsWith(".$cookieHost")
    }

    /**
     * Equal paths match. /a/ covers /a/b because the cookie path ends in '/', and /a covers /a/b
     * because the next request character is '/'. /a does not cover /ab. A null cookiePath throws.
     */
    private fun checkPathsMatch(cookiePath: String?, requestPath: String): Boolean {
        return requestPath == cookiePath ||
                (requestPath.startsWith(cookiePath!!) && cookiePath[cookiePath.length - 1] == '/') ||
                (requestPath.startsWith(cookiePath) && requestPath.substring(cookiePath.length)[0] == '/')
    }

    @Synchronized
    override fun add(uri: URI, cookie: HttpCookie) {
        val effectiveURI: URI = cookie.cookieUri(uri)
        // Creates the set the first time this URI is used.
        allCookies[effectiveURI] ?: run { allCookies[effectiveURI] = HashSet() }
        allCookies[effectiveURI]?.removeAll { it.cookie.name == cookie.name }
        val datedCookie = DatedCookie(cookie, Date())
        allCookies[effectiveURI]?.add(datedCookie)
        saveToPersistence(effectiveURI, datedCookie)
    }

    private fun HttpCookie.cookieUri(uri: URI): URI {
        var cookieUri = uri
        var domain = domain
        if (domain != null) {
            if (domain[0] == '.') {
                domain = domain.substring(1)
            }
            try {
                cookieUri = URI(uri.scheme ?: "http", domain, path ?: "/", null)
            } catch (ignore: URISyntaxException) {
                Log.w("PersistCookieStore", ignore)
            }
        }
        return cookieUri
    }

    /**
     * The key is the URI text, '|' and the cookie name, which the init block splits back apart;
     * apply writes asynchronously.
     */
    private fun saveToPersistence(uri: URI, cookie: DatedCookie) {
        val editor = cookieSharedPreferences.edit()
        editor.putString(
            uri.toString() + SP_KEY_DELIMITER + cookie.cookie.name,
            Gson().toJson(cookie)
        )
        editor.apply()
    }

    /**
     * Removes only a cookie stored under exactly this URI and equal to cookie by
     * HttpCookie.equals, and only then deletes its preferences entry. Returns false when the URI
     * or the cookie is absent.
     */
    @Synchronized
    override fun remove(uri: URI, cookie: HttpCookie): Boolean {
        val cookies = allCookies[uri]
        val isCookieRemoved = cookies?.let { it ->
            it.firstOrNull { it.cookie == cookie }?.let { datedCookie ->
                it.remove(datedCookie)
            }
        } ?: false
        if (isCookieRemoved) {
            removeFromPersistence(uri, cookie)
        }
        return isCookieRemoved
    }

    private fun removeFromPersistence(uri: URI, cookieToRemove: HttpCookie) {
        val editor = cookieSharedPreferences.edit()
        editor.remove(uri.toString() + SP_KEY_DELIMITER + cookieToRemove.name)
        editor.apply()
    }

    /**
     * Empties memory and preferences, and reports true whether or not anything was stored.
     */
    override fun removeAll(): Boolean {
        allCookies.clear()
        val editor = cookieSharedPreferences.edit()
        editor.clear().apply()
        editor.commit()
        return true
    }

    /**
     * Returns a new list, so changing it does not touch the store.
     */
    override fun getURIs(): MutableList<URI> {
        return allCookies.keys.toMutableList()
    }

    /**
     * Matches by domain and path rather than by key lookup; a null uri throws.
     */
    override fun get(uri: URI?): MutableList<HttpCookie> {
        return getValidCookies(uri!!).toMutableList()
    }

    /**
     * Runs the matching once for each stored URI, purging expired cookies along the way.
     */
    override fun getCookies(): MutableList<HttpCookie> {
        val cookies = mutableListOf<HttpCookie>()
        allCookies.keys.forEach { cookieUri ->
            val validCookies = getValidCookies(cookieUri)
            cookies.addAll(validCookies)
        }
        return cookies
    }

    /**
     * The creation date is the start point for the maxAge check in getValidCookies, and Gson
     * serializes both fields.
     */
    inner class DatedCookie(val cookie: HttpCookie, val creationDate: Date)

    /**
     * Logs each stored URI with the names of its cookies; getValidCookies calls it on every read.
     */
    fun printCookies(){
        allCookies.forEach {
            var cookieString=""
            it.value.forEach {
                cookieString=cookieString+it.cookie.name+" "
            }
            Log.d("FARWIDE COOKIE ####", it.key.toString() + "  ==> "+cookieString);
        }

    }

}
