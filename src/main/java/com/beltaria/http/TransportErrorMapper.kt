/*
 * Turns a failed call's exception into a TransportError kind, then into a FailureReason, and
 * builds a byte-capped text detail for native. The map result feeds reason, and an offline check
 * is consulted only there.
 */
package com.beltaria.http

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException

import javax.net.ssl.SSLException

import okhttp3.internal.http2.StreamResetException

/** Maps platform exceptions to cross-platform transport errors and matching FFI reason/detail. */
object TransportErrorMapper {
    /**
     * The first matching branch wins, so a cancelled call maps to Cancelled whatever it threw.
     */
    fun map(exception: Throwable, isCanceled: Boolean): TransportError = when {
        isCanceled -> TransportError.Cancelled
        exception is UnknownHostException -> TransportError.Dns
        exception is ConnectException ||
            exception is NoRouteToHostException ||
            exception is PortUnreachableException -> TransportError.Connect
        // A CertificateException counts as TLS only when it is the direct cause.
        exception is SSLException || exception.cause is CertificateException -> TransportError.Tls
        exception is SocketTimeoutException -> TransportError.Timeout
        // An InterruptedIOException counts as a timeout only when its message is exactly
        // "timeout"; others fall through to later branches.
        exception is InterruptedIOException && exception.message == "timeout" -> TransportError.Timeout
        exception is ProtocolException || exception is StreamResetException -> TransportError.Protocol
        else -> TransportError.Unknown
    }

    /**
     * The isOffline lambda runs only for Dns and Connect kinds.
     */
    fun reason(kind: TransportError, isOffline: () -> Boolean): FailureReason = when (kind) {
        TransportError.Cancelled -> FailureReason.Cancelled
        TransportError.Timeout -> FailureReason.TimedOut
        TransportError.Dns ->
            if (isOffline()) FailureReason.NoInternet else FailureReason.HostNotFound
        TransportError.Connect ->
            if (isOffline()) FailureReason.NoInternet else FailureReason.CannotConnect
        TransportError.Tls -> FailureReason.SecureConnectionFailed
        TransportError.Protocol -> FailureReason.BadResponse
        TransportError.Unknown -> FailureReason.Other
    }

    fun detail(exception: Throwable): String {
        // For example, "UnknownHostException x"; a null message leaves only the class name.
        val detail = exception.message?.let { "${exception::class.java.simpleName} $it" }
            ?: exception::class.java.simpleName
        return capped(detail)
    }

    fun capped(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size <= MAX_DETAIL_BYTES) return text
        // Never split a UTF-8 scalar when applying the byte ABI cap.
        var end = MAX_DETAIL_BYTES
        // bytes[end] is the first dropped byte, and end backs off while it is a continuation byte.
        // Example: a three-byte character at bytes 511–513 makes bytes[512] a continuation byte,
        // so 511 bytes are kept.
        while (
            end > 0 &&
            (bytes[end].toInt() and UTF8_CONTINUATION) == UTF8_CONTINUATION_VALUE
        ) end--
        return String(bytes, 0, end, Charsets.UTF_8)
    }

    const val MAX_DETAIL_BYTES = 512
    private const val UTF8_CONTINUATION = 0xC0
    private const val UTF8_CONTINUATION_VALUE = 0x80
}
