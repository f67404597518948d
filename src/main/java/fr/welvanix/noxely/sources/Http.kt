/*
 * Shared HTTP helpers for the catalog sources: one builds a hashed identifier, and one opens a
 * preconfigured connection.
 */
package fr.welvanix.noxely.sources

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Returns the prefix plus the first 16 hex digits of the value's SHA-1, so equal inputs give equal
 * ids.
 */
internal fun stableId(prefix: String, value: String): String {
    val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
    return prefix + digest.joinToString("") { "%02x".format(it) }.take(16)
}

@Throws(IOException::class)
internal fun openConnection(url: String, method: String = "GET", timeoutMs: Int = 20_000): HttpURLConnection {
    return (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        instanceFollowRedirects = true
        connectTimeout = 15_000
        readTimeout = timeoutMs
        setRequestProperty("User-Agent", "Noxely/1.1 (Android)")
    }
}
