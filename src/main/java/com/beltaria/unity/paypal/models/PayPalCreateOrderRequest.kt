/*
 * Models an order body as an intent string and a list of purchase units; the list defaults to
 * empty when not given, and intent uses one JSON key under both Gson and kotlinx.
 */
package com.beltaria.unity.paypal.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PayPalCreateOrderRequest(
    @SerialName("intent") @SerializedName("intent") val intent: String,
    @SerializedName("purchase_units") val purchaseUnits: List<PayPalOrderPurchaseUnit> = emptyList()
)
