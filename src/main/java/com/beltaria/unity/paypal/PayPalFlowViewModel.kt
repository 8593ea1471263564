/*
 * Runs a PayPal checkout for a Stripe external payment method. init builds a web checkout client,
 * fetches an OAuth token, creates an order for the PaymentIntent's amount and opens checkout with
 * the order's id. When checkout returns, the listener captures the order on success or reports
 * failure or cancellation through ExternalPaymentMethodResultHandler, then finishes the activity.
 * The token and order id are the state shared between the order coroutine and the listener, so
 * capture works only once both have been set. Each PayPal call has a Fuel version that returns a
 * Result and a Retrofit version that throws, and init uses the Retrofit ones.
 */
package com.beltaria.unity.paypal

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.extensions.authentication
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.core.requests.suspendable
import com.github.kittinunf.fuel.util.encodeBase64ToString
import com.github.kittinunf.result.Result
import com.paypal.android.corepayments.CoreConfig
import com.paypal.android.corepayments.Environment
import com.paypal.android.corepayments.PayPalSDKError
import com.paypal.android.paypalwebpayments.PayPalWebCheckoutClient
import com.paypal.android.paypalwebpayments.PayPalWebCheckoutFundingSource
import com.paypal.android.paypalwebpayments.PayPalWebCheckoutListener
import com.paypal.android.paypalwebpayments.PayPalWebCheckoutRequest
import com.paypal.android.paypalwebpayments.PayPalWebCheckoutResult
import com.stripe.android.model.PaymentIntent
import com.stripe.android.paymentsheet.ExternalPaymentMethodResult
import com.stripe.android.paymentsheet.ExternalPaymentMethodResultHandler
import com.beltaria.unity.paypal.api.model.OrderIntent
import com.beltaria.unity.paypal.api.services.PAYPAL_CLIENT_ID
import com.beltaria.unity.paypal.api.services.PAYPAL_CLIENT_SECRET
import com.beltaria.unity.paypal.models.PayPalAuthenticationRequest
import com.beltaria.unity.paypal.models.PayPalAuthenticationResponse
import com.beltaria.unity.paypal.models.PayPalCaptureOrderResponse
import com.beltaria.unity.paypal.models.PayPalCreateOrderRequest
import com.beltaria.unity.paypal.models.PayPalCreateOrderResponse
import com.beltaria.unity.paypal.models.PayPalOrderPurchaseUnit
import com.beltaria.unity.paypal.models.PayPalOrderPurchaseUnitAmount
import com.beltaria.unity.paypal.models.awaitModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Shared by the Retrofit client and by the Fuel requests, which build full URLs from it.
 */
internal val PAY_PAL_BASE_URL = "https://api-m.paypal.com"

// Stripe's zero-decimal currencies, whose amounts are already in whole units
private val ZERO_DECIMAL_CURRENCIES = setOf(
    "bif", "clp", "djf", "gnf", "jpy", "kmf", "krw", "mga", "pyg", "rwf", "ugx", "vnd", "vuv", "xaf", "xof", "xpf"
)

// Formats an amount in minor units (cents) as "units.cents", or as whole units in a zero-decimal currency
internal fun Long.toAmountString(currency: String): String {
    // For example, 1234 gives "12.34" and 5 gives "0.05"; 500 in "jpy" gives "500".
    if (currency.lowercase() in ZERO_DECIMAL_CURRENCIES) return "$this"
    val dollars = this / 100
    // For non-negative amounts the remainder is 0 to 99, so padStart only adds a leading zero to
    // one-digit cents.
    val cents = this % 100
    return "$dollars" + "." + "$cents".padStart(2, '0')
}

class PayPalFlowViewModel : ViewModel() {

    /**
     * Passed to PayPalWebCheckoutClient as the return URL for the web checkout.
     */
    private val returnUrl = "com.paypal.android.callback"
    /**
     * Null until init creates it. onCleared removes its observers.
     */
    private var payPalWebCheckoutClient: PayPalWebCheckoutClient? = null
    private val config = CoreConfig(PAYPAL_CLIENT_ID, environment = Environment.SANDBOX)
    /**
     * Every PayPalAPI call goes through this client, which throws on failure instead of returning
     * a Result.
     */
    private val payPalAPI: PayPalAPI = Retrofit.Builder()
        .client(
            OkHttpClient.Builder()
                .addNetworkInterceptor(
                    HttpLoggingInterceptor()
                       .apply {
                            // BODY logs the headers and bodies of every request and response.
                            level = HttpLoggingInterceptor.Level.BODY
                            // Keep credentials and tokens out of the log output
                            redactHeader("Authorization")
                        }
                )
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(PAY_PAL_BASE_URL)
        .build()
        .create(PayPalAPI::class.java)

    /**
     * Written by the token step in init, then read again by the success listener to capture the
     * order.
     */
    private var accessToken: String? = null

    /**
     * Written from the create-order response. Both start and the success listener read it with !!,
     * so creation must finish first.
     */
    private var orderId: String? = null

    /**
     * The checkout client and its listener are built before the coroutine starts, so the listener
     * is in place before start can return a result. Each path ends by calling activity.finish().
     */
    fun init(activity: FragmentActivity, paymentIntent: PaymentIntent) {

        payPalWebCheckoutClient = PayPalWebCheckoutClient(
            activity,
            config,
            returnUrl
        ).apply {
            listener = object : PayPalWebCheckoutListener {
                override fun onPayPalWebSuccess(result: PayPalWebCheckoutResult) {
                    // Capture runs on the activity's lifecycle scope. If it throws, this handler
                    // reports a failure with the exception's message instead of completion.
                    activity.lifecycleScope.launch(
                        CoroutineExceptionHandler { _, throwable ->
                            ExternalPaymentMethodResultHandler.onExternalPaymentMethodResult(
                                activity,
                                ExternalPaymentMethodResult.failed(throwable.message)
                            )
                            activity.finish()
                        }
                    ) {
                        withContext(Dispatchers.IO) {
                            // Both values were set before start was called. A null here throws at
                            // !!, and the handler above reports it as a failure.
                            captureOrder2(
                                accessToken = accessToken!!,
                                orderId = orderId!!
                            )
                        }
                        // Reached only after capture returned without throwing.
                        ExternalPaymentMethodResultHandler.onExternalPaymentMethodResult(
                            activity,
                            ExternalPaymentMethodResult.completed()
                        )
                        activity.finish()
                    }
                }

                // The SDK's errorDescription becomes the failure message handed to Stripe.
                override fun onPayPalWebFailure(error: PayPalSDKError) {
                    ExternalPaymentMethodResultHandler.onExternalPaymentMethodResult(
                        activity,
                        ExternalPaymentMethodResult.failed(error.errorDescription)
                    )
                    activity.finish()
                }

                // Cancellation is reported as canceled, not as a failure.
                override fun onPayPalWebCanceled() {
                    ExternalPaymentMethodResultHandler.onExternalPaymentMethodResult(
                        activity,
                        ExternalPaymentMethodResult.canceled()
                    )
                    activity.finish()

                }
            }
        }

        // Catches any exception from the token or order steps, including a null currency or amount
        // hitting !!. It reports a failure and finishes the activity, so checkout never starts.
        activity.lifecycleScope.launch(
            CoroutineExceptionHandler { _, throwable ->
                ExternalPaymentMethodResultHandler.onExternalPaymentMethodResult(
                    activity,
                    ExternalPaymentMethodResult.failed(throwable.message)
                )
                activity.finish()
            }
        ) {

            accessToken = withContext(Dispatchers.IO) {
                // Only the token string is kept. The rest of the authentication response is
                // dropped.
                fetchAccessToken2().accessToken
            }

            val orderResponse = withContext(Dispatchers.IO) {
                // referenceId falls back to "default" when the intent has no id. For example, an
                // amount of 2599 in usd is sent as value "25.99", and 500 in jpy as "500".
                createOrder2(
                    accessToken = accessToken!!,
                    referenceId = paymentIntent.id ?: "default",
                    currencyCode = paymentIntent.currency!!,
                    value = paymentIntent.amount?.toAmountString(paymentIntent.currency!!)!!,
                    intent = OrderIntent.CAPTURE
                )
            }

            // Must be stored before start, because the success listener reads it to capture.
            orderId = orderResponse.id

            // After withContext returns, this runs back on the lifecycle scope's dispatcher. The
            // outcome arrives later through the listener.
            payPalWebCheckoutClient?.start(
                PayPalWebCheckoutRequest(
                    orderId!!,
                    PayPalWebCheckoutFundingSource.PAYPAL
                )
            )
        }
    }

    /**
     * Fuel variant of the token request, using the same form body and Basic credentials as
     * fetchAccessToken2. Errors come back as a Result failure.
     */
    private suspend fun fetchAccessToken(): Result<PayPalAuthenticationResponse, FuelError> {

        return Fuel.post("$PAY_PAL_BASE_URL/v1/oauth2/token")
            .body("grant_type=client_credentials")
            .authentication()
            .basic(PAYPAL_CLIENT_ID, PAYPAL_CLIENT_SECRET)
            .header("Content-Type" to "application/x-www-form-urlencoded")
            .suspendable()
            .awaitModel(PayPalAuthenticationResponse.serializer())
    }

    /**
     * Retrofit suspend calls throw on a non-2xx response or a network error, so callers rely on a
     * coroutine exception handler.
     */
    internal suspend fun fetchAccessToken2(): PayPalAuthenticationResponse {

        val authenticationRequest = PayPalAuthenticationRequest("client_credentials")

        // Basic credentials are the base64 of "id:secret".
        val basicAuth = "$PAYPAL_CLIENT_ID:$PAYPAL_CLIENT_SECRET".encodeBase64ToString()

        return payPalAPI.fetchAccessToken(
            grantType = authenticationRequest.grantType,
            auth = "Basic $basicAuth"
        )
    }

    /**
     * Fuel variant that returns a Result. The request is serialized with kotlinx Json rather than
     * Gson.
     */
    private suspend fun createOrder(
        accessToken: String,
        referenceId: String,
        currencyCode: String,
        value: String,
        intent: OrderIntent,
    ): Result<PayPalCreateOrderResponse, FuelError> {

        val request = PayPalCreateOrderRequest(
            intent = when (intent) {
                // Maps the enum to PayPal's intent string. The exhaustive when forces a new branch
                // here if OrderIntent gains a value.
                OrderIntent.CAPTURE -> "CAPTURE"
                OrderIntent.AUTHORIZE -> "AUTHORIZE"
            },
            purchaseUnits = listOf(
                PayPalOrderPurchaseUnit(
                    referenceId = referenceId,
                    amount = PayPalOrderPurchaseUnitAmount(
                        currencyCode = currencyCode,
                        value = value
                    )
                )
            )
        )

        // The Authorization header carries the bearer token from the token step.
        return Fuel.post("$PAY_PAL_BASE_URL/v2/checkout/orders")
            .jsonBody(
                Json.encodeToString(
                    PayPalCreateOrderRequest.serializer(),
                    request
                )
            )
            .header(
                "Authorization" to "Bearer $accessToken",
                "Content-Type" to "application/json",
            )
            .suspendable()
            .awaitModel(PayPalCreateOrderResponse.serializer())
    }

    /**
     * Builds the same single purchase unit as createOrder, which carries the whole amount, and
     * sends it through Retrofit's Gson converter.
     */
    internal suspend fun createOrder2(
        accessToken: String,
        referenceId: String,
        currencyCode: String,
        value: String,
        intent: OrderIntent,
    ): PayPalCreateOrderResponse {
        // Only one purchase unit is ever sent, tagged with referenceId.
        val request = PayPalCreateOrderRequest(
            intent = when (intent) {
                OrderIntent.CAPTURE -> "CAPTURE"
                OrderIntent.AUTHORIZE -> "AUTHORIZE"
            },
            purchaseUnits = listOf(
                PayPalOrderPurchaseUnit(
                    referenceId = referenceId,
                    amount = PayPalOrderPurchaseUnitAmount(
                        currencyCode = currencyCode,
                        value = value
                    )
                )
            )
        )

        return payPalAPI.createOrder(
            body = request,
            auth = "Bearer $accessToken"
        )
    }

    /**
     * Fuel variant of capture. The orderId is placed directly into the URL path.
     */
    private suspend fun captureOrder(
        accessToken: String,
        orderId: String
    ): Result<PayPalCaptureOrderResponse, FuelError> {

        return Fuel.post("$PAY_PAL_BASE_URL/v2/checkout/orders/$orderId/capture")
            .header(
                "Authorization" to "Bearer $accessToken",
                "Content-Type" to "application/json",
            )
            .suspendable()
            .awaitModel(PayPalCaptureOrderResponse.serializer())
    }

    /**
     * Throws on failure. The success listener's exception handler turns that into a failed result.
     */
    internal suspend fun captureOrder2(
        accessToken: String,
        orderId: String
    ): PayPalCaptureOrderResponse {
        // The capture response is returned, but the success listener does not read it.
        return payPalAPI.captureOrder(orderId, "Bearer $accessToken")
    }


    /**
     * Called when the view model is discarded. The listener it set up holds the activity passed to
     * init.
     */
    override fun onCleared() {
        super.onCleared()
        // Removes the checkout client's observers so it no longer reports to this view model's
        // listener.
        payPalWebCheckoutClient?.removeObservers()
    }
}
