/*
 * Tests BridgeEntry end to end against a local HttpServer. Each test opens a transport under a
 * fresh handle and sends requests whose URL, header block and body go in direct buffers. It then
 * polls the output file until that request's terminal line appears. Each output line is space
 * separated as kind, handle, id and then kind-specific fields, with header blocks, body chunks and
 * error details written in hex. HeaderCodec decoding and TransportErrorMapper.capped are also
 * checked on their own.
 */
package com.beltaria.http

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPOutputStream
import okhttp3.Headers.Companion.headersOf
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Drives BridgeEntry as the game's native code does and reads what the native stand-in received. */
class BridgeEntryTest {
    companion object {
        /**
         * Deleted once when the companion is initialized, so the lines read later come only from
         * this run; SUPERPLAYHTTP_OUT must be set, or File construction fails on null.
         */
        private val out = File(System.getenv("SUPERPLAYHTTP_OUT")).apply { delete() }
        /**
         * Starts at 100 and is only incremented, so every transport in every test gets its own
         * handle and received lines never mix across tests.
         */
        private val handles = AtomicLong(100)
        /**
         * Holds every request to an unrouted path such as /slow for up to 10 seconds; stop counts
         * it down so held handlers return before the server closes.
         */
        private val release = CountDownLatch(1)
        /**
         * 150,000 bytes whose values cycle 0 to 250, so a chunk that is dropped, repeated or
         * reordered changes the bytes compared in the first test.
         */
        private val bigBody = ByteArray(150_000) { (it % 251).toByte() }
        /**
         * Port 0 lets the system pick a free loopback port, and base reads the chosen port back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val answer = when (ex.requestURI.path) {
                    "/big" -> { ex.responseHeaders.add("X-Test", "yes"); bigBody }
                    "/echo" -> ex.requestBody.readBytes()
                    "/set" -> { ex.responseHeaders.add("Set-Cookie", "session=abc; Path=/"); ByteArray(0) }
                    "/cookie" -> (ex.requestHeaders.getFirst("Cookie") ?: "none").toByteArray()
                    "/gzip" -> {
                        ex.responseHeaders.add("Content-Encoding", "gzip")
                        ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write("zipped text".toByteArray()) } }.toByteArray()
                    }
                    else -> { release.await(10, TimeUnit.SECONDS); ByteArray(0) }
                }
                // With HttpServer a length of -1 sends no body, while 0 would switch to chunked
                // encoding, so empty answers such as /set use -1.
                ex.sendResponseHeaders(200, if (answer.isEmpty()) -1 else answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
            }
            // The default executor runs handlers one at a time on the dispatcher thread; a pool
            // keeps a held /slow request from stalling the other requests.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        private val base = "http://127.0.0.1:${server.address.port}"

        /**
         * Runs when the companion is first touched, before any test calls initialize; load is
         * given null here.
         */
        init {
            BridgeEntry.load(null)
        }

        @JvmStatic
        @AfterClass
        fun stop() {
            // Released first, so any handler still waiting in await returns instead of holding up
            // the stop.
            release.countDown()
            server.stop(0)
        }
    }

    /**
     * After allocateDirect and put the position sits at the end; rewind moves it back to 0 so the
     * reader sees every byte.
     */
    private fun direct(bytes: ByteArray): ByteBuffer = ByteBuffer.allocateDirect(bytes.size).put(bytes).rewind()

    /**
     * Each call uses a new handle, passed as both of initialize's first two arguments, together
     * with 4 and the cookie switch.
     */
    private fun transport(keepsCookies: Boolean = false): Long =
        handles.incrementAndGet().also { BridgeEntry.initialize(it, it, 4, keepsCookies) }

    /**
     * Method 0 is the default, and 1 is used with a body; a null body stays null rather than
     * becoming an empty buffer. Headers are given as name, value pairs, as in headersOf.
     */
    private fun send(handle: Long, id: Long, url: String, method: Int = 0, body: ByteArray? = null, vararg headers: String) =
        BridgeEntry.send(handle, id, method, direct(url.toByteArray()), direct(HeaderCodec.encode(headersOf(*headers))), body?.let(::direct))

    /** The native stand-in's lines for one request, once its terminal has arrived. */
    private fun received(handle: Long, id: Long): List<List<String>> {
        // After 10 seconds whatever lines exist are returned, possibly none, so a missing terminal
        // line shows up as an assertion failure instead of a hang.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Field 1 is the handle and field 2 the request id, so only this request's lines are
            // kept; the whole file is reread on each pass.
            val lines = if (out.exists()) out.readLines().map { it.split(" ") }.filter { it[1] == "$handle" && it[2] == "$id" } else emptyList()
            // Returns as soon as a complete or error line is present for the request.
            if (lines.any { it[0] == "complete" || it[0] == "error" } || System.currentTimeMillis() > deadline) return lines
            Thread.sleep(20)
        }
    }

    /**
     * Two hex digits per byte: "ff" becomes 255, which toByte wraps to -1.
     */
    private fun hex(text: String): ByteArray = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Joins the hex payload at field 4 of each body line in file order.
     */
    private fun body(lines: List<List<String>>): ByteArray =
        lines.filter { it[0] == "body" }.fold(ByteArray(0)) { all, line -> all + hex(line[4]) }

    @Test
    fun getStreamsHeadersBodyAndComplete() {
        val handle = transport()
        send(handle, 1, "$base/big")
        val lines = received(handle, 1)
        val headers = lines.first()
        // Fields 3 to 5 are status 200, content length 150000 and a flag of 0; the gzip test shows
        // that flag changing.
        assertEquals(listOf("headers", "$handle", "1", "200", "150000", "0"), headers.take(6))
        // HttpServer sends header names with only the first letter upper case, so X-Test arrives
        // as X-test.
        assertTrue(HeaderCodec.decode(ByteBuffer.wrap(hex(headers[6]))).contains("X-test" to "yes"))
        assertEquals("http/1.1", headers[7])
        // 150,000 bytes arrive in at least three body lines, so reassembly across chunks is
        // exercised.
        assertTrue(lines.count { it[0] == "body" } >= 3)
        assertTrue(bigBody.contentEquals(body(lines)))
        assertEquals(listOf("complete", "$handle", "1"), lines.last())
    }

    @Test
    fun postSendsTheDirectBufferBody() {
        val handle = transport()
        // /echo returns the request body unchanged, so the reply shows the direct buffer body was
        // sent whole.
        send(handle, 2, "$base/echo", method = 1, body = "hello native".toByteArray())
        assertEquals("hello native", String(body(received(handle, 2))))
    }

    @Test
    fun cookiesAreSentBackOnlyWhenKept() {
        // Each case gets its own transport. With cookies kept, the session cookie set by /set goes
        // out to /cookie; otherwise the server finds no Cookie header and answers none.
        for ((keeps, expected) in listOf(true to "session=abc", false to "none")) {
            val handle = transport(keepsCookies = keeps)
            send(handle, 1, "$base/set")
            received(handle, 1)
            send(handle, 2, "$base/cookie")
            assertEquals(expected, String(body(received(handle, 2))))
        }
    }

    @Test
    fun gzipIsDecodedOnlyWithoutAcceptEncoding() {
        val handle = transport()
        send(handle, 1, "$base/gzip")
        val decoded = received(handle, 1)
        // Once the bridge decodes the body, the header line shows length -1 and flag 1.
        assertEquals(listOf("-1", "1"), decoded.first().subList(4, 6))
        assertEquals("zipped text", String(body(decoded)))
        // With the caller's own Accept-Encoding the body is left as sent, and field 5 is 0.
        send(handle, 2, "$base/gzip", 0, null, "Accept-Encoding", "gzip")
        assertEquals("0", received(handle, 2).first()[5])
    }

    @Test
    fun cancelEndsARequestAsCancelled() {
        val handle = transport()
        // An unrouted path, so the server holds this request on the latch until it is cancelled.
        send(handle, 1, "$base/slow")
        // Gives the request time to reach the server before the cancel.
        Thread.sleep(300)
        BridgeEntry.cancel(handle, 1)
        val terminal = received(handle, 1).last()
        // On error lines field 3 holds the transport error code and field 4 the failure reason.
        assertEquals(listOf("error", "1", "${FailureReason.Cancelled.code}"), listOf(terminal[0], terminal[3], terminal[4]))
    }

    @Test
    fun shutdownCancelsInFlightAndLaterCallsDoNothing() {
        val handle = transport()
        send(handle, 1, "$base/slow")
        Thread.sleep(300)
        assertTrue(BridgeEntry.shutdown(handle))
        assertEquals("error", received(handle, 1).last()[0])
        send(handle, 2, "$base/big")
        Thread.sleep(300)
        // With no line for id 2, received waits out its full 10 second deadline before this
        // passes.
        assertTrue(received(handle, 2).isEmpty())
    }

    @Test
    fun errorsMapToCodeAndReason() {
        val handle = transport()
        // Names under .invalid never resolve, nothing is expected to listen on loopback port 1,
        // and a string without a scheme cannot be parsed as a URL.
        val cases = listOf(
            "http://no-such-host.invalid/" to listOf(TransportError.Dns.code, FailureReason.HostNotFound.code),
            "http://127.0.0.1:1/" to listOf(TransportError.Connect.code, FailureReason.CannotConnect.code),
            "not a url" to listOf(TransportError.Unknown.code, FailureReason.Other.code),
        )
        // Ids 10, 11 and 12 keep each case's lines apart on the one handle.
        cases.forEachIndexed { index, (url, expected) ->
            send(handle, 10L + index, url)
            val terminal = received(handle, 10L + index).last()
            assertEquals(url, listOf("error") + expected.map(Int::toString), listOf(terminal[0], terminal[3], terminal[4]))
            // Field 5 is the hex-encoded detail text, which must not be empty.
            assertTrue(String(hex(terminal[5])).isNotEmpty())
        }
    }

    @Test
    fun detailIsCutOnAUtf8Boundary() {
        // The input is 1 + 300 × 2 = 601 UTF-8 bytes; the result keeps "a" and 255 whole "é", 511
        // bytes, so no two-byte character is split.
        val detail = TransportErrorMapper.capped("a" + "é".repeat(300))
        assertEquals(511, detail.toByteArray().size)
        assertTrue(detail.endsWith("é"))
        assertEquals("short", TransportErrorMapper.capped("short"))
    }

    @Test
    fun headerDecodeStopsAtTruncatedOrNegativeBlocks() {
        val full = HeaderCodec.encode(headersOf("a", "bc", "d", "e"))
        assertEquals(listOf("a" to "bc", "d" to "e"), HeaderCodec.decode(ByteBuffer.wrap(full)))
        // Dropping the last 2 bytes cuts into the d=e pair, and decode returns the whole pairs
        // before it instead of a partial one.
        assertEquals(listOf("a" to "bc"), HeaderCodec.decode(ByteBuffer.wrap(full.copyOf(full.size - 2))))
        // A little-endian -1 where a length is read stops decoding at once, with no pairs.
        val negative = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-1).rewind()
        assertEquals(emptyList<Pair<String, String>>(), HeaderCodec.decode(negative))
    }
}
