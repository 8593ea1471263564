// Stand-in for PayPal's web checkout SDK (not served): the outcomes of a web checkout.
package com.paypal.android.paypalwebpayments

import com.paypal.android.corepayments.PayPalSDKError

interface PayPalWebCheckoutListener {
    fun onPayPalWebSuccess(result: PayPalWebCheckoutResult)

    fun onPayPalWebFailure(error: PayPalSDKError)

    fun onPayPalWebCanceled()
}
