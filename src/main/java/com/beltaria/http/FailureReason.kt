/*
 * Failure categories whose integer codes are passed to native code through onError.
 */
package com.beltaria.http

enum class FailureReason(val code: Int) {
    Other(0),
    NoInternet(1),
    HostNotFound(2),
    CannotConnect(3),
    ConnectionLost(4),
    TimedOut(5),
    SecureConnectionFailed(6),
    BadResponse(7),
    Cancelled(8),
}
