/*
 * Client credentials used for the Basic token request and for the checkout CoreConfig.
 */
package com.beltaria.unity.paypal.api.services

val PAYPAL_CLIENT_ID =
    "YOUR_PAYPAL_CLIENT_ID"
val PAYPAL_CLIENT_SECRET =
    "YOUR_PAYPAL_CLIENT_SECRET"
