/*
 * Runs the PayPal path of checkout under Robolectric against PaymentsStandIn: a Stripe flow with
 * PayPal on, the sheet confirming external_paypal, then PayPalActivity creating an order and
 * opening the web approval page. Each test then returns with approval, returns without it or uses
 * a refused client secret, and reads the result PayPalActivity forwards in an EXTERNAL_RESULT
 * extra. Smaller tests cover PayPalActivity with no data, minor units as amount strings, and
 * awaitModel on good and bad JSON.
 */
package com.beltaria.unity.paypal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import com.beltaria.unity.paypal.models.PayPalCreateOrderResponse
import com.beltaria.unity.paypal.models.awaitModel
import com.beltaria.unity.stripe.StripeSheet
import com.beltaria.unity.stripe.awaitMain
import com.beltaria.unity.stripe.createPaymentIntent
import com.beltaria.unity.stripe.presentedSheet
import com.beltaria.unity.stripe.standIn
import com.beltaria.unity.stripe.startCheckout
import com.beltaria.unity.stripe.ui.StripeFlowActivity
import com.beltaria.unity.stripe.ui.payment.StripeFlowViewModel
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.stripe.android.model.PaymentMethod
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.PaymentsStandIn

@RunWith(RobolectricTestRunner::class)
class PayPalCheckoutTest {
    /**
     * Runs anything left on the main looper so a test does not leave queued work for the next one.
     */
    @After
    fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Started intents drained from the shadow but not yet matched wait here, so a later
     * nextStarted call can still find them.
     */
    private val started = mutableListOf<Intent>()

    /** The first activity started that matches, or [orElse] once it gives a value. */
    private fun nextStarted(activity: Activity, orElse: () -> Intent? = { null }, match: (Intent) -> Boolean): Intent = awaitMain {
        // nextStartedActivity gives null once its queue is empty, which ends the sequence.
        started += generateSequence { shadowOf(activity).nextStartedActivity }
        // A match is removed so it is never returned twice; awaitMain keeps polling while both
        // this and orElse give null.
        started.firstOrNull(match)?.also { started.remove(it) } ?: orElse()
    }

    private class PayPalRun(val intent: JSONObject, val activity: ActivityController<PayPalActivity>, val orderId: String?)

    /** Checkout with PayPal on; the sheet confirms external_paypal; PayPalActivity runs up to web checkout. */
    private fun payWithPayPal(): PayPalRun {
        /**
         * 1,099 minor units of USD, expected on the order as 10.99.
         */
        val intent = createPaymentIntent(1099, "usd")
        val flow = startCheckout(StripeFlowActivity::class.java, intent.getString("client_secret"), paypal = true)
        presentedSheet(flow.get())
        /**
         * Calls the handler the sheet would call when the buyer picks external_paypal.
         */
        ViewModelProvider(flow.get())[StripeFlowViewModel::class.java].payPalPaymentMethodConfirmHandler!!
            .confirmExternalPaymentMethod("external_paypal", PaymentMethod.BillingDetails())
        /**
         * PayPalActivity is built from the intent the flow started, picked out from everything
         * started so far.
         */
        val payPal = Robolectric.buildActivity(PayPalActivity::class.java,
            nextStarted(flow.get()) { it.component?.className == PayPalActivity::class.java.name }).setup()
        /**
         * If PayPalActivity finishes before opening a page, as with a refused secret, an empty
         * intent ends the wait and orderId comes back null.
         */
        val approvalPage = nextStarted(payPal.get(), { Intent().takeIf { payPal.get().isFinishing } }) { it.action == Intent.ACTION_VIEW }
        /**
         * The approval page URL carries the order id in its token parameter.
         */
        return PayPalRun(intent, payPal, approvalPage.data?.getQueryParameter("token"))
    }

    private fun stripeResult(run: PayPalRun): String {
        // The intent carrying EXTERNAL_RESULT reports back to the Stripe flow, and PayPalActivity
        // must be finishing by then.
        val proxy = nextStarted(run.activity.get()) { it.hasExtra(StripeSheet.EXTERNAL_RESULT) }
        assertTrue(run.activity.get().isFinishing)
        // The class name of the parceled result, such as Completed.
        return proxy.getParcelableExtra<Parcelable>(StripeSheet.EXTERNAL_RESULT)!!.javaClass.simpleName
    }

    @Test
    fun approvalCapturesTheOrderAndCompletes() = standIn { server ->
        val run = payWithPayPal()
        val order = server.orders.getValue(run.orderId!!)
        // The order captures, refers to the payment intent id and carries 1099 as 10.99 USD.
        assertEquals(listOf("CAPTURE", run.intent.getString("id"), "usd", "10.99"),
            listOf(order.intent, order.referenceId, order.currencyCode, order.value))
        run.activity.pause()
        // The browser returning through the callback URL with the token and a payer id counts as
        // approval.
        run.activity.newIntent(Intent(Intent.ACTION_VIEW,
            Uri.parse("com.paypal.android.callback://x-callback-url/paypal-sdk/paypal-checkout?token=${run.orderId}&PayerID=BUYER1")))
        // Resuming after the callback captures the order, so the server status becomes COMPLETED.
        run.activity.resume()
        assertEquals("Completed", stripeResult(run))
        assertEquals("COMPLETED", order.status)
    }

    @Test
    fun returningWithoutApprovalCancels() = standIn { server ->
        val run = payWithPayPal()
        // Coming back with no callback intent is taken as cancellation and leaves the order
        // uncaptured.
        run.activity.pause().resume()
        assertEquals("Canceled", stripeResult(run))
        assertEquals("CREATED", server.orders.getValue(run.orderId!!).status)
    }

    @Test
    fun refusedTokenFails() = standIn(payPalSecret = "another-secret") { server ->
        val run = payWithPayPal()
        // The server does not accept this secret, so no order is created and the result is Failed.
        assertEquals("Failed", stripeResult(run))
        assertTrue(server.orders.isEmpty())
    }

    @Test
    fun noIntentDataReturnsFirstUser() {
        // An Intent with no data makes the activity finish at once with RESULT_FIRST_USER.
        val activity = Robolectric.buildActivity(PayPalActivity::class.java, Intent()).setup().get()
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun minorUnitsBecomeAmountStrings() {
        assertEquals("0.05", 5L.toAmountString("usd"))
        // USD has two decimals: 1234 cents is 12.34 and 5 is 0.05.
        assertEquals("12.34", 1234L.toAmountString("usd"))
        // Zero-decimal currencies are already in whole units.
        assertEquals("500", 500L.toAmountString("jpy"))
    }

    @Test
    fun awaitModelSkipsUnknownKeysAndReportsBadBodies() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = if (ex.requestURI.path == "/good") """{"id":"ORDER-1","status":"CREATED","links":[]}""" else "{not json"
                // body.length equals the byte count here only because both bodies are ASCII.
                ex.sendResponseHeaders(200, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        val good = runBlocking { Fuel.get("$base/good").awaitModel(PayPalCreateOrderResponse.serializer()) }
        val bad = runBlocking { Fuel.get("$base/bad").awaitModel(PayPalCreateOrderResponse.serializer()) }
        // Stopped before the asserts so a failing assert does not leave the server running.
        server.stop(0)
        assertEquals(PayPalCreateOrderResponse("ORDER-1", "CREATED"), good.get())
        // Broken JSON gives a Failure result instead of throwing.
        assertTrue(bad is Result.Failure)
    }
}
