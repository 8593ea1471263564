/*
 * Runs a payment checkout on a transparent window and reports its outcome to Unity in two ways:
 * through UnityCallback when the Compose screen finishes, and through UnitySendMessage in
 * onDestroy. onCreate renders StripeScreen and then hands the intent extras to the view model's
 * checkout. The screen's onFinish stores the result message before calling finish, so onDestroy
 * sends that same message. If the activity is torn down without onFinish, Unity receives
 * "Canceled".
 */
package com.beltaria.unity.stripe.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.beltaria.unity.stripe.StripeScreen
import com.beltaria.unity.stripe.UnityCallback
import com.beltaria.unity.stripe.ui.payment.StripeFlowViewModel
import com.unity3d.player.IUnityPlayerLifecycleEvents
import com.unity3d.player.UnityPlayer

class StripeFlowActivity : AppCompatActivity(), IUnityPlayerLifecycleEvents {
    private val viewModel: StripeFlowViewModel by viewModels()
    /**
     * Result string that onDestroy sends to Unity; it stays "Canceled" unless onFinish replaces
     * it.
     */
    private var callbackMessage: String = "Canceled"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the cancel result again before the flow starts, so only a later onFinish can change
        // what onDestroy reports.
        callbackMessage = "Canceled" // Reset
        super.onCreate(savedInstanceState)

        // Make the window background transparent
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContent {
            // The message must be stored before finish(), because onDestroy reads callbackMessage
            // when it sends the result to Unity.
            StripeScreen(viewModel, onFinish = { message ->
                Log.d("Stripe_Unity", "onFinish: Stripe payment flow complete. Calling Unity.")
                callbackMessage = message  // Store message
                UnityCallback.getInstance().triggerCallback(message)
                finish()  // 🔑 triggers onDestroy
            }, intent.getBooleanExtra("KEY_ENABLE_EMAIL", false))
        }

        // Each string extra is read as nullable. Missing boolean extras default to false, so
        // PayPal and email stay off unless the caller sets them.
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

    override fun onDestroy() {
        // Reports the stored result to Unity when the activity goes away
        UnityPlayer.UnitySendMessage(
            "StripeSDKListener",
            "OnActivityComplete",
            callbackMessage
        )
        super.onDestroy()
    }

    /**
     * Both Unity lifecycle hooks only show a short toast naming the event.
     */
    override fun onUnityPlayerUnloaded() {
        Toast.makeText(this, "onUnityPlayerUnloaded", Toast.LENGTH_SHORT).show()
    }

    override fun onUnityPlayerQuitted() {
        Toast.makeText(this, "onUnityPlayerQuitted", Toast.LENGTH_SHORT).show()
    }
}
