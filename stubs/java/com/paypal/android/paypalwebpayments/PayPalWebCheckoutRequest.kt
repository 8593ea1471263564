// Stand-in for PayPal's web checkout SDK (not served): the order to approve.
package com.paypal.android.paypalwebpayments

class PayPalWebCheckoutRequest(
    val orderId: String,
    val fundingSource: PayPalWebCheckoutFundingSource = PayPalWebCheckoutFundingSource.PAYPAL,
)
