/*
 * Grant type for the token request, which fetchAccessToken2 sends as the grant_type form field.
 */
package com.beltaria.unity.paypal.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class PayPalAuthenticationRequest(
    @SerializedName("grant_type")
    val grantType: String,
)
