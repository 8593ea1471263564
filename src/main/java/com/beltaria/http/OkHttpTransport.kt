package com.beltaria.http

import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSource

/**
 * [HttpTransport] backed by OkHttp. Owns one shared [OkHttpClient] — and with it one connection and thread
 * pool - for every host, and honors a requested concurrent-request limit per host.
 *
 * Behaviour:
 *  - A response reader delivers headers and body chunks to native, then exactly one terminal
 *    (`complete`/`error`).
 *  - When the request carries no `Accept-Encoding`, OkHttp negotiates gzip and decompresses it, dropping
 *    `Content-Encoding`/length; such bodies are reported with unknown length. Otherwise responses are
 *    relayed verbatim.
 *  - No connect, read, write or whole-call timeout is set.
 */
class OkHttpTransport(handle: Long, maxConnectionsPerServer: Int, keepsCookies: Boolean) : HttpTransport {
    private val buffers = DirectBufferPool(CHUNK_SIZE)
    private val sink = NativeResponseSink(handle, buffers)
    private val calls = ConcurrentHashMap<Long, Call>()
    private val pendingTerminals = AtomicInteger()
    private val idleLock = ReentrantLock()
    private val idle = idleLock.newCondition()
    private val client = createClient(maxConnectionsPerServer, keepsCookies)

    override fun send(request: NativeRequest) {
        // Builder failures, such as a bad URL or a body on GET, end here before anything is
        // counted or registered.
        val call = try {
            client.newCall(request.toOkHttpRequest())
        } catch (error: Throwable) {
            sink.error(request.id, TransportError.Unknown, FailureReason.Other, TransportErrorMapper.detail(error))
            return
        }

        // Counted before the call is visible in the map, because a terminal only decrements after
        // removing the call. This keeps the counter from going negative.
        pendingTerminals.incrementAndGet()
        // Registered before enqueue so that a callback on a dispatcher thread always finds the
        // entry. Otherwise its terminal would be dropped.
        calls[request.id] = call
        try {
            call.enqueue(ResponseReader(request.id))
        } catch (error: Throwable) {
            // Enqueue must be terminal-exclusive just like the callbacks. If a rejection races with one
            // that already entered terminal delivery, it returns quietly here.
            terminate(request.id) {
                sink.error(
                    request.id,
                    TransportError.Unknown,
                    FailureReason.Other,
                    TransportErrorMapper.detail(error),
                )
            }
        }
    }

    override fun cancel(requestId: Long) {
        // Unknown or finished ids are ignored. The cancellation is reported later through the
        // callback as Cancelled.
        calls[requestId]?.cancel()
    }

    override fun shutdown(): Boolean {
        // Cancel first so that in-flight calls reach their terminals. Stop the executor only
        // afterwards, since it runs those callbacks.
        client.dispatcher.cancelAll()
        // Returns false when terminals are still pending after five seconds. Cleanup still runs
        // either way.
        val clean = awaitTerminals()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
        return clean
    }

    private fun awaitTerminals(): Boolean {
        // The deadline is fixed once, so wakeups and repeated waits cannot extend it past five
        // seconds.
        val deadline = System.nanoTime() + SHUTDOWN_WAIT_NANOS
        idleLock.lock()
        try {
            while (pendingTerminals.get() > 0) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) return false
                idle.awaitNanos(remaining)
            }
            return true
        } finally {
            idleLock.unlock()
        }
    }

    private fun terminate(id: Long, deliver: () -> Unit) {
        // The map removal makes this the only route from an in-flight call to a native terminal. If another
        // terminal already removed the call, this one deliberately has no effect.
        if (calls.remove(id) == null) return
        try {
            deliver()
        } finally {
            // Runs even if the sink throws, so shutdown is not left waiting on a terminal that
            // already ran.
            if (pendingTerminals.decrementAndGet() == 0) idleLock.withLock(idle::signalAll)
        }
    }

    private fun createClient(maxConnectionsPerServer: Int, keepsCookies: Boolean): OkHttpClient {
        val dispatcher = Dispatcher()
        // Zero or negative keeps OkHttp's dispatcher defaults. For 8, the limits are 8 per host
        // and 64 total. For 100, they are 100 and 100.
        if (maxConnectionsPerServer > 0) {
            // Keep a small global floor so several finite hosts cannot starve one another, but scale
            // the global cap with a larger per-host setting.
            dispatcher.maxRequestsPerHost = maxConnectionsPerServer
            dispatcher.maxRequests = maxOf(MIN_MAX_REQUESTS, maxConnectionsPerServer)
        }
        return OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .cache(null)
            // Cookies are kept in memory only when requested.
            .cookieJar(if (keepsCookies) InMemoryCookieJar() else CookieJar.NO_COOKIES)
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }

    private fun NativeRequest.toOkHttpRequest(): Request {
        val headerBuilder = Headers.Builder()
        // Non-ASCII values are passed through instead of being rejected by the builder.
        for ((name, value) in headers) headerBuilder.addUnsafeNonAscii(name, value)
        return Request.Builder()
            .url(url)
            .headers(headerBuilder.build())
            .method(method, requestBody(this))
            .build()
    }

    /**
     * Streams a native body directly; POST, PUT and PATCH without one get an empty body, since OkHttp
     * requires a body for them. Other methods without a body send none.
     */
    private fun requestBody(request: NativeRequest): RequestBody? {
        request.body?.let { return DirectBufferRequestBody(it) }
        return if (request.method == "POST" || request.method == "PUT" || request.method == "PATCH") {
            EMPTY_BODY
        } else null
    }

    private companion object {
        const val ACCEPT_ENCODING = "Accept-Encoding"
        const val CHUNK_SIZE = 64 * 1024
        const val CONTENT_ENCODING = "Content-Encoding"
        const val GZIP = "gzip"
        const val MIN_MAX_REQUESTS = 64
        const val UNKNOWN_LENGTH = -1L

        val SHUTDOWN_WAIT_NANOS = TimeUnit.SECONDS.toNanos(5)
        val EMPTY_BODY = ByteArray(0).toRequestBody()
    }

    private inner class ResponseReader(private val id: Long) : Callback {
        override fun onResponse(call: Call, response: Response) {
            // A failure while reading the body is captured so that exactly one terminal still
            // follows. The response is closed before it is reported.
            val failure = runCatching { response.use(::deliver) }.exceptionOrNull()
            terminate(id) {
                if (failure == null) {
                    sink.complete(id)
                } else {
                    fail(call, failure)
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            terminate(id) { fail(call, e) }
        }

        private fun fail(call: Call, exception: Throwable) {
            val error = TransportErrorMapper.map(exception, isCanceled = call.isCanceled())
            val reason = TransportErrorMapper.reason(error, NetworkState::isOffline)
            sink.error(id, error, reason, TransportErrorMapper.detail(exception))
        }

        private fun deliver(response: Response) {
            val body = checkNotNull(response.body)
            val decoded = response.isDecodedByOkHttp()
            // The stripped Content-Length would describe compressed bytes, so the length is
            // reported as -1.
            val length = if (decoded) UNKNOWN_LENGTH else body.contentLength()
            sink.headers(id, response, response.protocol.toString(), length, decoded)

            // OkHttp fills the pooled direct buffer; only chunks that received data are published.
            val source = body.source()
            val buffer = buffers.rent()
            try {
                do {
                    buffer.clear()
                    val end = fill(source, buffer)
                    // The pooled buffer is cleared and refilled on the next pass, so the sink must
                    // consume it within this call. An empty final read publishes nothing.
                    if (buffer.position() > 0) sink.body(id, buffer, buffer.position())
                } while (!end)
            } finally {
                buffers.giveBack(buffer)
            }
        }
    }

    private fun Response.isDecodedByOkHttp(): Boolean {
        // Any explicit Accept-Encoding means the caller decodes. The header is read from
        // networkResponse because OkHttp removes it from the decoded response.
        val requestedEncoding = request.header(ACCEPT_ENCODING) != null
        val responseEncoding = networkResponse?.header(CONTENT_ENCODING)
        return !requestedEncoding && GZIP.equals(responseEncoding, ignoreCase = true)
    }

    /**
     * Returns true at end of stream and false when the chunk fills. A 150 KiB body arrives as 64,
     * 64 and 22 KiB, with the last chunk ending the stream.
     */
    private fun fill(source: BufferedSource, chunk: ByteBuffer): Boolean {
        while (chunk.hasRemaining()) {
            if (source.read(chunk) < 0) return true
        }
        return false
    }
}
