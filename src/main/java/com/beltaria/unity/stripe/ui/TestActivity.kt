/*
 * Shows the same payment screen and checkout but forces light mode and reports the result only
 * through UnityCallback. It has no onDestroy report, so closing without onFinish sends nothing to
 * Unity.
 */
package com.beltaria.unity.stripe.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.beltaria.unity.stripe.StripeScreen
import com.beltaria.unity.stripe.UnityCallback
import com.beltaria.unity.stripe.ui.payment.StripeFlowViewModel

class TestActivity : AppCompatActivity() {
    private val viewModel: StripeFlowViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so AppCompat applies light mode when this activity is created.
        // The default night mode applies to the whole process, not just this activity.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)

        // Make the window background transparent
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // onFinish passes the message straight to UnityCallback and closes. No message is stored.
        setContent {
            StripeScreen(
                viewModel = viewModel,
                onFinish = { message ->
                    UnityCallback.getInstance().triggerCallback(message)
                    finish()
                },
                enableEmail = intent.getBooleanExtra("KEY_ENABLE_EMAIL", false)
            )
        }

        // The email flag comes from the same extra as the screen's enableEmail, so the screen and
        // checkout always agree.
        viewModel.checkout(
            activity = this,
            paymentIntent = intent.getStringExtra("KEY_PAYMENT_INTENT"),
            ephemeralKey = intent.getStringExtra("KEY_EPHEMERAL_KEY"),
            customer = intent.getStringExtra("KEY_CUSTOMER"),
            publishableKey = intent.getStringExtra("KEY_PUBLISHABLE_KEY"),
            countryCode = intent.getStringExtra("KEY_COUNTRY_CODE"),
            enablePaypal = intent.getBooleanExtra("KEY_ENABLE_PAYPAL", false),
            enableEmail = intent.getBooleanExtra("KEY_ENABLE_EMAIL", false)
        )
    }
}
