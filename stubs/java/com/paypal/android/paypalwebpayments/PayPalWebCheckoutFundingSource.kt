// Stand-in for PayPal's web checkout SDK (not served): how the buyer pays.
package com.paypal.android.paypalwebpayments

enum class PayPalWebCheckoutFundingSource(val value: String) {
    PAYPAL("paypal"),
    PAY_LATER("paylater"),
    PAYPAL_CREDIT("credit"),
}
