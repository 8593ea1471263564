/*
 * Hosts the PayPal checkout as a transparent, light-mode activity. It reads a Stripe PaymentIntent
 * from its launch intent and hands it to the view model, which runs the flow and finishes the
 * activity.
 */
package com.beltaria.unity.paypal

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.stripe.android.model.PaymentIntent

class PayPalActivity : AppCompatActivity() {

    private val payPalFlowViewModel by viewModels<PayPalFlowViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the mode is already in place when the activity is created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Runs only on a fresh start. After recreation the retained view model has already been
        // initialised.
        if (savedInstanceState == null) {
            val paymentIntent = intent.getParcelableExtra<PaymentIntent>("KEY_PAYMENT_INTENT_DATA")
            // If no intent data, exit early
            if (paymentIntent == null) {
                // RESULT_FIRST_USER tells the caller that the PaymentIntent extra was missing.
                setResult(Activity.RESULT_FIRST_USER)
                finish()
                return
            }
            payPalFlowViewModel.init(this, paymentIntent)
        }
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // Stores the new intent so that later reads of intent return it instead of the launch
        // intent.
        intent = newIntent
    }

}
