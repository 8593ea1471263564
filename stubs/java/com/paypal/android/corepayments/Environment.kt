// Stand-in for PayPal's Android SDK core (not served): where the checkout pages live.
package com.paypal.android.corepayments

enum class Environment(val checkoutUrl: String) {
    LIVE("https://www.paypal.com"),
    SANDBOX("https://www.sandbox.paypal.com"),
}
