/*
 * Adds a Fuel extension that awaits a request and decodes its JSON body with a kotlinx serializer,
 * returning a Result instead of throwing.
 */
package com.beltaria.unity.paypal.models

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResult
import com.github.kittinunf.result.Result
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

suspend fun <T : Any> Request.awaitModel(serializer: DeserializationStrategy<T>): Result<T, FuelError> {
    val deserializer = object : Deserializable<T> {
        override fun deserialize(response: Response): T {
            val body = response.body().asString("application/json")
            // ignoreUnknownKeys lets responses carry fields the model lacks. A new Json instance
            // is built for each response.
            return Json {
                ignoreUnknownKeys = true
            }.decodeFromString(serializer, body)
        }
    }
    // Network errors and decoding errors both come back as a FuelError failure in the Result.
    return awaitResult(deserializer)
}
