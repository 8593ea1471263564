/*
 * Keeps cookies in a synchronized in-process list. Each received cookie replaces any stored one
 * with the same name, domain and path. Loading first drops expired cookies, then returns those
 * matching the URL, and cookies last only as long as this jar instance.
 */
package com.beltaria.http

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class InMemoryCookieJar : CookieJar {

    private val storedCookies = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            storedCookies.removeAll { isSameCookie(it, cookie) }
            storedCookies += cookie
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        storedCookies.removeAll { it.expiresAt < now }
        return storedCookies.filter { it.matches(url) }
    }

    private fun isSameCookie(stored: Cookie, received: Cookie): Boolean =
        stored.name == received.name && stored.domain == received.domain && stored.path == received.path
}
