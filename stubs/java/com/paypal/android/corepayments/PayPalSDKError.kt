// Stand-in for PayPal's Android SDK core (not served): an error the SDK reports.
package com.paypal.android.corepayments

class PayPalSDKError(val code: Int, val errorDescription: String) : Exception(errorDescription)
