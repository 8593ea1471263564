/*
 * Pairs a reference id with a nested amount object to form one entry in the order request's
 * purchase unit list.
 */
package com.beltaria.unity.paypal.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PayPalOrderPurchaseUnit(
    @SerializedName("reference_id") val referenceId: String,
    @SerialName("amount") @SerializedName("amount") val amount: PayPalOrderPurchaseUnitAmount
)
