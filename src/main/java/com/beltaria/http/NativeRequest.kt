/*
 * One request from native code: id, method, URL, headers, body.
 */
package com.beltaria.http

import java.nio.ByteBuffer

class NativeRequest(
    val id: Long,
    val method: String,
    val url: String,
    val headers: List<Pair<String, String>>,
    val body: ByteBuffer?,
)
