package com.beltaria.http

/**
 * Native-facing transport failure kinds; [code] is the value passed to native.
 * [TransportErrorMapper] maps each kind to a [FailureReason].
 */
enum class TransportError(val code: Int) {
    /**
     * These codes cross to native, so renumbering changes what native receives.
     */
    Timeout(0),
    Cancelled(1),
    Dns(2),
    Connect(3),
    Tls(4),
    Protocol(5),
    Unknown(6),
}
