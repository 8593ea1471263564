package com.beltaria.http

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Pool de buffers direct. Évite une allocation off-heap par
 * chunk reçu. Les buffers plus grands que la taille nominale sont alloués à la demande.
 */
class DirectBufferPool(private val bufferSize: Int) {
    private val buffers = ConcurrentLinkedQueue<ByteBuffer>()

    fun rent(minimumSize: Int = bufferSize): ByteBuffer {
        // Oversized buffers bypass the pool, and giveBack later discards them because their
        // capacity differs.
        if (minimumSize > bufferSize) return ByteBuffer.allocateDirect(minimumSize)
        // clear only resets position and limit; old bytes remain.
        return buffers.poll()?.apply { clear() } ?: ByteBuffer.allocateDirect(bufferSize)
    }

    fun giveBack(buffer: ByteBuffer) {
        // The queue has no upper bound.
        if (buffer.capacity() == bufferSize) buffers.offer(buffer)
    }
}
