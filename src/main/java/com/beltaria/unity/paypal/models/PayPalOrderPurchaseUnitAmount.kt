/*
 * Holds a purchase unit amount as currency code and value strings, with Gson field names.
 */
package com.beltaria.unity.paypal.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class PayPalOrderPurchaseUnitAmount(
    @SerializedName("currency_code")
    val currencyCode: String,
    @SerializedName("value")
    val value: String
)
