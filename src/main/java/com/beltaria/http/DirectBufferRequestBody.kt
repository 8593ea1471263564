/*
 * Wraps a direct ByteBuffer as an OkHttp body with no content type, sized by its capacity and
 * written through a duplicate.
 */
package com.beltaria.http

import java.nio.ByteBuffer
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Corps de requête déjà préparé en ByteBuffer direct.
 */
class DirectBufferRequestBody(
    private val body: ByteBuffer,
) : RequestBody() {
    override fun contentType(): MediaType? = null

    override fun contentLength(): Long = body.capacity().toLong()

    override fun writeTo(sink: BufferedSink) {
        sink.write(body.duplicate())
    }
}
