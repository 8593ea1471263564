// Stand-in for PayPal's Android SDK core (not served): the client id and environment a client works with.
package com.paypal.android.corepayments

class CoreConfig(val clientId: String, val environment: Environment = Environment.SANDBOX)
