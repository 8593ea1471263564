// Stand-in for PayPal's web checkout SDK (not served). start() opens the order's approval page in a
// browser; when the activity comes back, a return to "<urlScheme>://...?token=<orderId>" for that
// order is an approval, no such return is a cancel. It is a billing stand-in: it never approves by itself.
package com.paypal.android.paypalwebpayments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.paypal.android.corepayments.CoreConfig
import com.paypal.android.corepayments.PayPalSDKError

class PayPalWebCheckoutClient(
    private val activity: FragmentActivity,
    private val configuration: CoreConfig,
    private val urlScheme: String,
) {
    var listener: PayPalWebCheckoutListener? = null

    private var pendingOrderId: String? = null
    private var leftForBrowser = false

    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> if (pendingOrderId != null) leftForBrowser = true
            Lifecycle.Event.ON_RESUME -> if (leftForBrowser) deliverOutcome()
            else -> Unit
        }
    }

    init {
        activity.lifecycle.addObserver(observer)
    }

    fun start(request: PayPalWebCheckoutRequest) {
        val approvalPage = Uri.parse(configuration.environment.checkoutUrl + "/checkoutnow").buildUpon()
            .appendQueryParameter("token", request.orderId)
            .appendQueryParameter("fundingSource", request.fundingSource.value)
            .appendQueryParameter("redirect_uri", "$urlScheme://x-callback-url/paypal-sdk/paypal-checkout")
            .build()
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, approvalPage))
            pendingOrderId = request.orderId
            leftForBrowser = false
        } catch (e: ActivityNotFoundException) {
            listener?.onPayPalWebFailure(PayPalSDKError(0, "No browser to open the approval page: ${e.message}"))
        }
    }

    private fun deliverOutcome() {
        val orderId = pendingOrderId ?: return
        pendingOrderId = null
        leftForBrowser = false
        val returned = activity.intent?.data
        if (returned != null && returned.scheme == urlScheme && returned.getQueryParameter("token") == orderId) {
            listener?.onPayPalWebSuccess(PayPalWebCheckoutResult(orderId, returned.getQueryParameter("PayerID")))
        } else {
            listener?.onPayPalWebCanceled()
        }
    }

    fun removeObservers() {
        activity.lifecycle.removeObserver(observer)
        listener = null
    }
}
