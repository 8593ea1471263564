/*
 * Converts header lists to and from the length-prefixed block described below. decode turns a
 * native-supplied block into ordered UTF-8 pairs for outgoing requests, and encode flattens OkHttp
 * response headers for the native side.
 */
package com.beltaria.http

import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.Headers

/**
 * Codec de la liste ordonnée de headers (little-endian). Format :
 * `int32 count`, puis pour chaque header `int32 nameLength, bytes name, int32 valueLength, bytes value`.
 */
object HeaderCodec {
    fun decode(buffer: ByteBuffer?): List<Pair<String, String>> {
        if (buffer == null || buffer.capacity() < 4) return emptyList()
        val view = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val count = view.int
        // The count comes from native input, so the initial capacity is clamped to 0..64, and a
        // negative count makes repeat run zero times.
        val headers = ArrayList<Pair<String, String>>(count.coerceIn(0, 64)) // capacité initiale bornée
        repeat(count) {
            // A truncated or bad entry ends decoding early and returns the pairs read so far.
            val name = readString(view) ?: return headers
            val value = readString(view) ?: return headers
            headers += name to value
        }
        return headers
    }

    fun encode(headers: Headers): ByteArray {
        val pairs = ArrayList<ByteArray>(headers.size * 2)
        // The size starts at four bytes for the count, plus eight per header for two length
        // prefixes, so one header a: b gives 4 + 8 + 1 + 1 = 14 bytes.
        var payloadSize = 4
        headers.forEachIndexed { index, _ ->
            val keyBytes = headers.name(index).toByteArray(Charsets.UTF_8)
            val valueBytes = headers.value(index).toByteArray(Charsets.UTF_8)
            pairs += keyBytes
            pairs += valueBytes
            payloadSize += 8 + keyBytes.size + valueBytes.size
        }

        val destination = ByteBuffer.allocate(payloadSize).order(ByteOrder.LITTLE_ENDIAN)
        destination.putInt(headers.size)
        pairs.forEach { bytes ->
            destination.putInt(bytes.size)
            destination.put(bytes)
        }
        return destination.array()
    }

    private fun readString(view: ByteBuffer): String? {
        if (view.remaining() < 4) return null
        val length = view.int
        if (length < 0 || length > view.remaining()) return null
        val bytes = ByteArray(length)
        view.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
