package com.beltaria.http

import java.nio.ByteBuffer
import okhttp3.Response

class NativeResponseSink(private val handle: Long, private val buffers: DirectBufferPool) {
    fun headers(id: Long, response: Response, protocol: String, expectedBodyLength: Long, isBodyDecoded: Boolean) {
        val headers = HeaderCodec.encode(response.headers)
        val protocolBytes = protocol.toByteArray(Charsets.US_ASCII)
        // One buffer holds the header block followed by the protocol bytes. Example: 15 + 2 for
        // "h2" rents 17.
        val buffer = buffers.rent(headers.size + protocolBytes.size)
        try {
            buffer.put(headers)
            buffer.put(protocolBytes)
            BridgeEntry.onHeaders(
                handle, id, response.code, buffer, headers.size, protocolBytes.size, expectedBodyLength, isBodyDecoded,
            )
        } finally {
            // The buffer returns to the pool after onHeaders, so native must not keep it past that
            // call.
            buffers.giveBack(buffer)
        }
    }

    /**
     * The caller keeps ownership of chunk.
     */
    fun body(id: Long, chunk: ByteBuffer, length: Int) = BridgeEntry.onBody(handle, id, chunk, length)

    fun complete(id: Long) = BridgeEntry.onComplete(handle, id, null, 0)

    fun error(id: Long, code: TransportError, reason: FailureReason, detail: String) {
        val bytes = detail.toByteArray(Charsets.UTF_8)
        // Allocation défensive : le buffer peut échouer sous pression mémoire,
        // ce qui ne doit pas empêcher l'émission de l'erreur côté natif.
        // On dégrade vers `null` (= pas de détail) plutôt que de tomber sur un OOM non géré.
        val buffer = try {
            ByteBuffer.allocateDirect(bytes.size).put(bytes)
        } catch (_: OutOfMemoryError) {
            null
        }
        // On failed allocation the detail length is reported as 0 to match the null buffer.
        BridgeEntry.onError(handle, id, code.code, reason.code, buffer, if (buffer == null) 0 else bytes.size)
    }
}
