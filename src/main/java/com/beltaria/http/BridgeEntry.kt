/*
 * Routes JNI calls from native code to an HttpTransport chosen by a native context handle, and
 * declares the native callbacks that carry headers, body chunks, completion and errors back. load
 * attaches NetworkState before loading the native library. initialize must register a transport
 * for a handle before send or cancel on that handle have any effect, and shutdown removes it.
 */
package com.beltaria.http

import android.content.Context
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Centre de dispatch appelé par le JNI.
 */
@Suppress("unused") // références sortantes depuis le code natif via JNI
object BridgeEntry {
    private const val LIBRARY = "superplayhttp"

    // L'index reçu du code natif sélectionne la méthode ; hors bornes, GET.
    private val METHODS = arrayOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD")

    /**
     * A concurrent map lets transports be registered, looked up and removed from different threads
     * without extra locking.
     */
    private val transports = ConcurrentHashMap<Long, HttpTransport>()

    @JvmStatic
    fun load(appContext: Context?) {
        NetworkState.attach(appContext)
        System.loadLibrary(LIBRARY)
    }

    @JvmStatic
    fun initialize(
        contextHandle: Long,
        sinkHandle: Long,
        maxConnectionsPerServer: Int,
        keepsCookies: Boolean,
    ) {
        transports[contextHandle] = OkHttpTransport(
            handle = sinkHandle,
            maxConnectionsPerServer = maxConnectionsPerServer,
            keepsCookies = keepsCookies,
        )
    }

    @JvmStatic
    fun send(
        contextHandle: Long,
        requestId: Long,
        methodIndex: Int,
        urlBytes: ByteBuffer?,
        headerBlock: ByteBuffer?,
        body: ByteBuffer?,
    ) {
        // An unknown handle, one never initialized or already shut down, drops the request with no
        // callback to native code.
        val transport = transports[contextHandle] ?: return
        transport.send(
            NativeRequest(
                id = requestId,
                method = METHODS.getOrElse(methodIndex) { "GET" },
                url = decodeUrl(urlBytes),
                headers = HeaderCodec.decode(headerBlock),
                body = body,
            ),
        )
    }

    @JvmStatic
    fun cancel(contextHandle: Long, requestId: Long) {
        transports[contextHandle]?.cancel(requestId)
    }

    /**
     * Returns true when no transport is registered for the handle; otherwise it returns whatever
     * the removed transport's shutdown reports.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun shutdown(contextHandle: Long): Boolean =
        transports.remove(contextHandle)?.shutdown() ?: true

    private fun decodeUrl(bytes: ByteBuffer?): String {
        if (bytes == null) return ""
        // Reads the whole capacity through a duplicate, ignoring position and limit and leaving
        // the caller's buffer untouched; a null buffer yields an empty URL.
        val array = ByteArray(bytes.capacity())
        bytes.duplicate().get(array)
        return String(array, Charsets.UTF_8)
    }

    // Implémentés en code natif.
    @JvmStatic
    external fun onHeaders(
        handle: Long, requestId: Long, status: Int,
        block: ByteBuffer, headerLength: Int, protocolLength: Int,
        expectedBodyLength: Long, isBodyDecoded: Boolean,
    )

    @JvmStatic
    external fun onBody(handle: Long, requestId: Long, chunk: ByteBuffer?, length: Int)

    @JvmStatic
    external fun onComplete(handle: Long, requestId: Long, block: ByteBuffer?, protocolLength: Int)

    @JvmStatic
    external fun onError(
        handle: Long, requestId: Long, errorCode: Int, failureReason: Int,
        detail: ByteBuffer?, detailLength: Int,
    )
}
