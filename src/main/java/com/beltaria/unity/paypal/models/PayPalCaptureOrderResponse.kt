package com.beltaria.unity.paypal.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both annotations give the same keys, so Gson and kotlinx decode alike.
 */
@Serializable
internal data class PayPalCaptureOrderResponse(
    @SerialName("id") @SerializedName("id") val id: String,
    @SerialName("status") @SerializedName("status") val status: String
)
