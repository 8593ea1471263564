package com.beltaria.unity.paypal.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both annotations give the same key, so Gson and kotlinx decode alike.
 */
@Serializable
data class PayPalAuthenticationResponse(
    @SerialName("access_token") @SerializedName("access_token") val accessToken: String
)
