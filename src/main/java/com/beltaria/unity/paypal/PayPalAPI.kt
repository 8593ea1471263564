/*
 * Declares the Retrofit endpoints for PayPal's token, create-order and capture-order calls. Each
 * one takes a complete Authorization header value from the caller and returns a parsed response
 * model.
 */
package com.beltaria.unity.paypal

import com.beltaria.unity.paypal.models.PayPalAuthenticationResponse
import com.beltaria.unity.paypal.models.PayPalCaptureOrderResponse
import com.beltaria.unity.paypal.models.PayPalCreateOrderRequest
import com.beltaria.unity.paypal.models.PayPalCreateOrderResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

internal interface PayPalAPI {

    /**
     * Sends grant_type as a form field. The caller builds the whole Basic header value.
     */
    @FormUrlEncoded
    @POST("/v1/oauth2/token")
    suspend fun fetchAccessToken(@Field("grant_type") grantType: String, @Header("Authorization") auth: String): PayPalAuthenticationResponse

    @Headers("Content-Type: application/json")
    @POST("/v2/checkout/orders")
    suspend fun createOrder(
        @Body body: PayPalCreateOrderRequest,
        @Header("Authorization") auth: String
    ): PayPalCreateOrderResponse

    /**
     * The order id fills the {orderId} path segment, and no request body is sent.
     */
    @Headers("Content-Type: application/json")
    @POST("/v2/checkout/orders/{orderId}/capture")
    suspend fun captureOrder(@Path("orderId") orderId: String, @Header("Authorization") auth: String): PayPalCaptureOrderResponse
}
