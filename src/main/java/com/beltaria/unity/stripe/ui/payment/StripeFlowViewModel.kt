/*
 * Prepares a Stripe PaymentSheet checkout and reports its progress and outcome through one
 * StateFlow that the UI observes. checkout first checks the four keys. It then fetches the payment
 * intent inside viewModelScope and may install a PayPal handler. Next it initializes
 * PaymentConfiguration and publishes PaymentInfo with shouldPresent set. handlePaymentSheetResult
 * later folds the sheet's result back into the same state. An exception thrown in the coroutine
 * reaches the exception handler, which becomes a failure status with paymentInfo cleared.
 */
package com.beltaria.unity.stripe.ui.payment

import android.app.Application
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.paymentsheet.ExternalPaymentMethodConfirmHandler
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.retrievePaymentIntent
import com.beltaria.unity.paypal.PayPalActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StripeFlowViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(StripeFlowViewState())
    val state: StateFlow<StripeFlowViewState> = _state

    fun checkout(
        activity: FragmentActivity,
        paymentIntent: String?,
        ephemeralKey: String?,
        customer: String?,
        publishableKey: String?,
        countryCode: String? = null,
        enablePaypal: Boolean = false,
        enableEmail: Boolean = false
    ) {
        // Catches failures from retrievePaymentIntent or PaymentConfiguration.init, so the state
        // leaves processing instead of the coroutine failing; the exception message follows a
        // newline in the status.
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            _state.update {
                it.copy(
                    isProcessing = false,
                    paymentInfo = null,
                    status = "Failed to prepare checkout\n${exception.message}"
                )
            }
        }

        viewModelScope.launch(exceptionHandler) {
            // If any one value is missing, checkout ends here with a "null data" status, before
            // isProcessing is set or any network call is made.
            if (paymentIntent == null || ephemeralKey == null || customer == null || publishableKey == null) {
                _state.update {
                    it.copy(
                        isProcessing = false,
                        paymentInfo = null,
                        status = "Failed to prepare checkout\nnull data"
                    )
                }
                return@launch
            }

            _state.update { it.copy(isProcessing = true) }

            val stripe = Stripe(
                getApplication<Application>(),
                publishableKey
            )
            // Suspends until Stripe returns the intent; its amount and currency go into
            // PaymentInfo below, and PayPalActivity receives the same object as an extra.
            val paymentIntentData = stripe.retrievePaymentIntent(paymentIntent)
            if (enablePaypal) {
                // Assigned only when enablePaypal is true; the "external_paypal" type starts
                // PayPalActivity, and any other type throws.
                payPalPaymentMethodConfirmHandler = ExternalPaymentMethodConfirmHandler { type, billingDetails ->
                    when(type) {
                        "external_paypal" -> {
                            val intent = Intent(activity, PayPalActivity::class.java)
                                .apply {
                                    putExtra("KEY_PAYMENT_INTENT_DATA", paymentIntentData)}
                            activity.startActivity(intent)
                        }
                        else -> throw IllegalArgumentException("Unknown external payment method.")
                    }
                }
            }

            // Runs before PaymentInfo is published, so the sheet presented from that state already
            // has the publishable key configured.
            PaymentConfiguration.init(
                getApplication<Application>(),
                publishableKey
            )
            _state.update {
                it.copy(
                    isProcessing = false,
                    paymentInfo = StripeFlowViewState.PaymentInfo(
                        clientSecret = paymentIntent,
                        customerConfiguration = PaymentSheet.CustomerConfiguration(customer, ephemeralKey),
                        shouldPresent = true,
                        countryCode = countryCode,
                        amount = paymentIntentData.amount,
                        currency = paymentIntentData.currency,
                    ),
                    status = null
                )
            }
        }
    }

    /**
     * Only Completed sets didComplete and a "Success" status; Canceled clears the status and
     * Failed shows the error message, while paymentInfo is left as it was.
     */
    fun handlePaymentSheetResult(paymentResult: PaymentSheetResult) {
        _state.update {
            it.copy(
                isProcessing = false,
                status = when (paymentResult) {
                    is PaymentSheetResult.Completed -> "Success"
                    is PaymentSheetResult.Canceled -> null
                    is PaymentSheetResult.Failed -> paymentResult.error.message
                },
                didComplete = paymentResult is PaymentSheetResult.Completed
            )
        }
    }

    /**
     * Can be set only inside checkout; code that presents the sheet reads it from here.
     */
    var payPalPaymentMethodConfirmHandler: ExternalPaymentMethodConfirmHandler? = null
        private set
}
