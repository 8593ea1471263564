/*
 * Shared helpers for the Stripe and PayPal checkout tests, and the Stripe tests themselves, run
 * under Robolectric. A backend call creates a payment intent, startCheckout plays Unity's start()
 * and launches the requested activity, presentedSheet waits for the PaymentSheet activity, and
 * tests feed a result back with receiveResult. awaitMain ties these steps together by advancing
 * the main looper in 20 ms steps until a value appears. Results reach the game through
 * UnityCallback, recorded in callbacks, or through UnityPlayer messages, and the tests check which
 * path each screen uses.
 */
package com.beltaria.unity.stripe

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.beltaria.unity.paypal.api.services.PAYPAL_CLIENT_ID
import com.beltaria.unity.paypal.api.services.PAYPAL_CLIENT_SECRET
import com.beltaria.unity.stripe.ui.StripeFlowActivity
import com.beltaria.unity.stripe.ui.TestActivity
import com.beltaria.unity.stripe.ui.payment.StripeFlowViewModel
import com.beltaria.unity.stripe.ui.payment.StripeFlowViewState
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheet.BillingDetailsCollectionConfiguration.CollectionMode
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.unity3d.player.UnityPlayer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import standin.PaymentsStandIn

/** Waits, running the main looper and its frames as time passes, until [what] gives a value. */
fun <T> awaitMain(what: () -> T?): T {
    // Twenty seconds of wall time, after which check throws IllegalStateException with "timed
    // out".
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        // idleFor moves the looper clock forward 20 ms and runs whatever falls due, so delayed
        // posts and frames run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        what()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Real time for background work such as network calls to make progress between looper
        // steps.
        Thread.sleep(20)
    }
}

/** What a game's backend does: create a payment intent at Stripe and hand its client secret to the game. */
fun createPaymentIntent(amount: Long, currency: String): JSONObject = OkHttpClient().newCall(
    Request.Builder().url("https://api.stripe.com/v1/payment_intents").header("Authorization", "Bearer sk_test_backend")
        .post(FormBody.Builder().add("amount", "$amount").add("currency", currency).build()).build(),
).execute().use { JSONObject(it.body!!.string()) }

/** The game calls start() on its Unity activity; Android then opens the activity it asked for. */
fun <T : AppCompatActivity> startCheckout(type: Class<T>, secret: String, withEphemeralKey: Boolean = true, paypal: Boolean = false): ActivityController<T> {
    // A plain Activity plays the Unity activity that calls start().
    val unityActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Ephemeral key ek_test_1, customer cus_1, publishable key pk_test_1 and country US are fixed;
    // the tests later check for cus_1.
    start(unityActivity, secret, "ek_test_1", "cus_1", "pk_test_1", "US", paypal, false)
    // start() only launches an activity, so the intent it launched is taken from the shadow.
    val intent = shadowOf(unityActivity).nextStartedActivity
    // Removing the ephemeral key extra lets a test see how a missing value is handled.
    if (!withEphemeralKey) intent.removeExtra(KEY_EPHEMERAL_KEY)
    // setClass points the same extras at the requested class, so StripeFlowActivity and
    // TestActivity run on the same input.
    return Robolectric.buildActivity(type, intent.setClass(unityActivity, type)).setup()
}

/** The PaymentSheet activity started for a result, if any, past the other started activities. */
fun nextSheet(activity: Activity): ShadowActivity.IntentForResult? =
    generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .firstOrNull { it.intent.component?.className == "com.stripe.android.paymentsheet.PaymentSheetActivity" }

/** Runs [block] while the Stripe and PayPal stand-in server serves this machine. */
fun standIn(payPalSecret: String = PAYPAL_CLIENT_SECRET, block: (PaymentsStandIn) -> Unit) =
    PaymentsStandIn(PAYPAL_CLIENT_ID, payPalSecret).use(block)

/**
 * Waits up to awaitMain's deadline for the sheet and throws if it never starts.
 */
fun presentedSheet(activity: Activity): ShadowActivity.IntentForResult = awaitMain { nextSheet(activity) }

@RunWith(RobolectricTestRunner::class)
class StripeCheckoutTest {
    /**
     * Fresh for each test instance; setUp points UnityCallback's listener at it every time.
     */
    private val callbacks = mutableListOf<String>()

    @Before
    fun setUp() {
        UnityPlayer.messages.clear()
        UnityCallback.getInstance().setListener { callbacks += it }
    }

    /** Compose's shared UI dispatcher stalls for later tests if a test ends with its callback queued. */
    @After
    fun drainMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The view model comes from the activity's own store, so this reads the state the activity
     * shows.
     */
    private fun state(activity: AppCompatActivity) = ViewModelProvider(activity)[StripeFlowViewModel::class.java].state.value

    @Test
    fun checkoutFromUnityCompletes() = standIn {
        val intent = createPaymentIntent(1099, "usd")
        val controller = startCheckout(StripeFlowActivity::class.java, intent.getString("client_secret"))
        val sheet = presentedSheet(controller.get())
        // The sheet gets the client secret and customer that startCheckout passed in.
        assertEquals(intent.getString("client_secret"), StripeSheet.clientSecret(sheet.intent))
        assertEquals("cus_1", StripeSheet.config(sheet.intent).customer!!.id)
        // The amount 1099 is not among the start() arguments, so it comes from the retrieved
        // payment intent.
        assertEquals(1099L, state(controller.get()).paymentInfo!!.amount)

        // Returns a Completed result as the sheet activity would.
        shadowOf(controller.get()).receiveResult(sheet.intent, Activity.RESULT_OK, StripeSheet.result(PaymentSheetResult.Completed))
        // The callback arrives on the main thread, so the looper runs until it shows up.
        awaitMain { callbacks.firstOrNull() }
        assertEquals(listOf("Completed"), callbacks)
        assertTrue(controller.get().isFinishing)
        // Unity's completion message is checked only after destroy, by which point exactly one has
        // been sent.
        controller.pause().stop().destroy()
        assertEquals(listOf("StripeSDKListener.OnActivityComplete: Completed"), UnityPlayer.messages)
    }

    @Test
    fun missingValueShowsNullDataAndClosingSendsCanceled() {
        val controller = startCheckout(StripeFlowActivity::class.java, "pi_1_secret_x", withEphemeralKey = false)
        // Without the ephemeral key, preparation fails with status text ending in "null data", and
        // no sheet is started.
        assertEquals("Failed to prepare checkout\nnull data", awaitMain { state(controller.get()).status })
        assertNull(nextSheet(controller.get()))
        controller.pause().stop().destroy()
        // Closing without a sheet result sends nothing through UnityCallback but reports Canceled
        // to Unity.
        assertEquals(emptyList<String>(), callbacks)
        assertEquals(listOf("StripeSDKListener.OnActivityComplete: Canceled"), UnityPlayer.messages)
    }

    @Test
    fun refusedRetrieveFailsToPrepare() = standIn {
        val intent = createPaymentIntent(500, "eur")
        // A client secret whose suffix does not match makes the retrieve fail with No such
        // payment_intent.
        val controller = startCheckout(StripeFlowActivity::class.java, intent.getString("id") + "_secret_wrong")
        val status = awaitMain { state(controller.get()).status }
        assertTrue(status, status.startsWith("Failed to prepare checkout\nNo such payment_intent"))
        assertNull(state(controller.get()).paymentInfo)
        assertNull(nextSheet(controller.get()))
        controller.pause().stop().destroy()
    }

    @Test
    fun testScreenReportsOnlyThroughUnityCallback() = standIn {
        val controller = startCheckout(TestActivity::class.java, createPaymentIntent(250, "usd").getString("client_secret"))
        val sheet = presentedSheet(controller.get())
        shadowOf(controller.get()).receiveResult(sheet.intent, Activity.RESULT_OK,
            StripeSheet.result(PaymentSheetResult.Failed(IllegalStateException("card declined"))))
        awaitMain { callbacks.firstOrNull() }
        controller.pause().stop().destroy()
        assertEquals(listOf("Failed"), callbacks)
        // TestActivity passes the Failed result to UnityCallback and sends no UnityPlayer message.
        assertEquals(emptyList<String>(), UnityPlayer.messages)
    }

    @Test
    fun sheetConfigurationFollowsPaypalAndEmailSwitches() {
        // Client secret, customer configuration, a true flag and country US; only the two switches
        // change below.
        val info = StripeFlowViewState.PaymentInfo("pi_1_secret_x", PaymentSheet.CustomerConfiguration("cus_1", "ek_1"), true, "US")
        val withBoth = info.paymentSheetConfig(enablePaypal = true, enableEmail = true)
        assertEquals(listOf("external_paypal"), StripeSheet.externalPaymentMethods(withBoth))
        assertEquals(CollectionMode.Always, withBoth.billingDetailsCollectionConfiguration.email)
        // When email is always collected, no default email is set.
        assertNull(withBoth.defaultBillingDetails?.email)
        assertEquals(R.font.robotoregular, withBoth.appearance.typography.fontResId)

        val withNeither = info.paymentSheetConfig(enablePaypal = false, enableEmail = false)
        assertEquals(emptyList<String>(), StripeSheet.externalPaymentMethods(withNeither))
        assertEquals(CollectionMode.Never, withNeither.billingDetailsCollectionConfiguration.email)
        // When email is never collected, default billing details are set with an empty email.
        assertEquals("", withNeither.defaultBillingDetails!!.email)
    }
}
