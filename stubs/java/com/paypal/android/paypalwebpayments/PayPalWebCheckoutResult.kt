// Stand-in for PayPal's web checkout SDK (not served): an approved order.
package com.paypal.android.paypalwebpayments

class PayPalWebCheckoutResult(val orderId: String?, val payerId: String?)
