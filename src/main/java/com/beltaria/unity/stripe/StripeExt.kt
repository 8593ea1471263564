/*
 * Starts the Stripe payment flow and an update screen by putting their arguments into Intent
 * extras under the KEY_ constants. StripeScreen watches the view model's state and, once
 * paymentInfo is non-null, builds a payment sheet and presents it from a LaunchedEffect keyed on
 * that info. The sheet uses an external PayPal confirm handler only when the view model has one.
 * Each sheet result goes first to the view model and then to onFinish as "Canceled", "Completed"
 * or "Failed". showNotification posts an update notification that opens UpdateActivity, creating
 * its channel on first use, and every activity start here goes through
 * safedk_Activity_startActivity.
 */
package com.beltaria.unity.stripe

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.safedk.android.utils.Logger
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import com.stripe.android.paymentsheet.rememberPaymentSheet
import com.beltaria.unity.stripe.ui.PaymentSheetExampleTheme
import com.beltaria.unity.stripe.ui.StripeFlowActivity
import com.beltaria.unity.stripe.ui.payment.StripeFlowViewModel
import com.beltaria.unity.stripe.ui.payment.StripeFlowViewState
import kotlin.random.Random

/**
 * These strings are the extra keys that start writes, so reading the values back out of the Intent
 * needs exactly the same strings.
 */
const val KEY_PAYMENT_INTENT = "KEY_PAYMENT_INTENT"
const val KEY_EPHEMERAL_KEY = "KEY_EPHEMERAL_KEY"
const val KEY_CUSTOMER = "KEY_CUSTOMER"
const val KEY_PUBLISHABLE_KEY = "KEY_PUBLISHABLE_KEY"
const val KEY_COUNTRY_CODE = "KEY_COUNTRY_CODE"
const val KEY_ENABLE_PAYPAL = "KEY_ENABLE_PAYPAL"
const val KEY_ENABLE_EMAIL = "KEY_ENABLE_EMAIL"

/**
 * Only packs the session values and the two flags into extras and starts StripeFlowActivity,
 * returning before any payment takes place.
 */
fun start(
    activity: Activity,
    paymentIntent: String,
    ephemeralKey: String,
    customer: String,
    publishableKey: String,
    countryCode: String,
    enablePaypal: Boolean,
    enableEmail: Boolean
) {
    val intent = Intent(activity, StripeFlowActivity::class.java).apply {
        putExtra(KEY_PAYMENT_INTENT, paymentIntent)
        putExtra(KEY_EPHEMERAL_KEY, ephemeralKey)
        putExtra(KEY_CUSTOMER, customer)
        putExtra(KEY_PUBLISHABLE_KEY, publishableKey)
        putExtra(KEY_COUNTRY_CODE, countryCode)
        putExtra(KEY_ENABLE_PAYPAL, enablePaypal)
        putExtra(KEY_ENABLE_EMAIL, enableEmail)
    }

    safedk_Activity_startActivity(activity, intent)
}

@Composable
fun StripeScreen(viewModel: StripeFlowViewModel, onFinish: (String) -> Unit, enableEmail: Boolean) {
    PaymentSheetExampleTheme {
        val state = viewModel.state.collectAsState().value
        val result = state.paymentInfo
        if (result != null) {
            // Keyed on viewModel and onFinish, so recompositions reuse one callback object instead
            // of building a new one each pass.
            val onPaymentSheetResult = remember(viewModel, onFinish) {
                PaymentSheetResultCallback { paymentSheetResult: PaymentSheetResult ->
                    viewModel.handlePaymentSheetResult(paymentSheetResult)
                    // The when covers all three result types, and the Failed error is dropped, so
                    // onFinish only ever gets one of three fixed words.
                    val message = when (paymentSheetResult) {
                        PaymentSheetResult.Canceled -> "Canceled"
                        PaymentSheetResult.Completed -> "Completed"
                        is PaymentSheetResult.Failed -> "Failed"
                    }
                    onFinish(message)
                }
            }
            val payPalPaymentMethodConfirmHandler =
                viewModel.payPalPaymentMethodConfirmHandler
            val paymentSheet = if (payPalPaymentMethodConfirmHandler != null) {
                val confirmPayPalPayment =
                    remember {
                        payPalPaymentMethodConfirmHandler
                    }

                rememberPaymentSheet(
                    externalPaymentMethodConfirmHandler = confirmPayPalPayment,
                    paymentResultCallback = onPaymentSheetResult
                )
            } else {
                rememberPaymentSheet(onPaymentSheetResult)
            }
            // Runs again only when result changes, so a recomposition by itself does not present
            // the sheet a second time.
            LaunchedEffect(result) {
                presentPaymentSheet(
                    paymentSheet = paymentSheet,
                    info = result,
                    hasPayPalHandler = viewModel.payPalPaymentMethodConfirmHandler != null,
                    enableEmail = enableEmail
                )
            }
        }
    }
}

/**
 * Does nothing unless info.shouldPresent is true, and otherwise opens the sheet for the client
 * secret with a config built by paymentSheetConfig from the two flags.
 */
private fun presentPaymentSheet(
    paymentSheet: PaymentSheet,
    info: StripeFlowViewState.PaymentInfo,
    hasPayPalHandler: Boolean,
    enableEmail: Boolean
) {
    if (info.shouldPresent) {
        paymentSheet.presentWithPaymentIntent(
            info.clientSecret,
            info.paymentSheetConfig(hasPayPalHandler, enableEmail)
        )
    }
}

const val KEY_UPDATE_LINK = "KEY_UPDATE_LINK"

/**
 * Starts UpdateActivity with the link as its only extra.
 */
fun update(activity: Activity, link: String) {
    val intent = Intent(activity, UpdateActivity::class.java).apply {
        putExtra(KEY_UPDATE_LINK, link)
    }
    safedk_Activity_startActivity(activity, intent)
}

/**
 * The getPackageInfo lookup on the app's own package is the call that can throw
 * NameNotFoundException.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun showNotification(activity: Activity, link: String) {
    val manager = NotificationManagerCompat.from(activity)
    // Notification channels are required on API level 26 or higher
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("app_update") == null) {
        // The channel is created only once, because later calls find it by this id, and the
        // builder below posts to the same "app_update" id.
        val channel = NotificationChannel(
            // CHANNEL_ID
            "app_update",
            // CHANNEL_NAME
            "App Update",
            // CHANNEL IMPORTANCE
            NotificationManager.IMPORTANCE_HIGH
        )
        manager.createNotificationChannel(channel)
    }
    // Tapping the notification opens UpdateActivity with the update link.
    val intent = Intent(activity, UpdateActivity::class.java).apply {
        putExtra(KEY_UPDATE_LINK, link)
    }

    // The parent stack makes Back from UpdateActivity go through its declared parents. Request
    // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras with the
    // newest link.
    val pendingIntent = TaskStackBuilder.create(activity).run {
        addNextIntentWithParentStack(intent)
        getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    // The small icon is the app's own icon, read from its ApplicationInfo.
    val builder = NotificationCompat.Builder(activity, "app_update")
        .setSmallIcon(activity.packageManager.getPackageInfo(activity.packageName, 0).applicationInfo!!.icon)
        .setContentTitle("App update is available!")
        .setContentIntent(pendingIntent)

    val notification = builder.build()
    // Without the permission, this call only asks for it (request code 1000) and returns, so this
    // notification is never posted.
    if (ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            1000
        )
        return
    }
    // A random id makes each call add a new notification rather than replace an earlier one,
    // though two ids can match by chance.
    val notificationId = Random.nextInt()
    manager.notify(notificationId, notification)
}

/**
 * Logs a fixed line and then starts the activity, while a null intent is logged but never started.
 */
fun safedk_Activity_startActivity(activity: Activity, intent: Intent?) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
    if (intent == null) {
        return
    }
    activity.startActivity(intent)
}
