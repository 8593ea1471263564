/*
 * Order intents that createOrder and createOrder2 turn into PayPal's intent strings.
 */
package com.beltaria.unity.paypal.api.model

enum class OrderIntent {
    CAPTURE, AUTHORIZE
}
