/*
 * Holds the checkout screen state and turns a prepared payment into a PaymentSheet.Configuration.
 * The view model copies StripeFlowViewState on each change. PaymentInfo carries the intent's
 * client secret, customer, amount and currency, along with a fixed custom appearance.
 * paymentSheetConfig combines that appearance with PayPal and email flags. Callers pass these
 * flags separately from the ones given to checkout.
 */
package com.beltaria.unity.stripe.ui.payment

import android.graphics.Color
import com.stripe.android.paymentsheet.ExperimentalPaymentMethodLayoutApi
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheet.BillingDetailsCollectionConfiguration
import com.beltaria.unity.stripe.R

/**
 * The defaults describe an idle screen with nothing to present and no result.
 */
data class StripeFlowViewState(
    val isProcessing: Boolean = false,
    val paymentInfo: PaymentInfo? = null,
    val status: String? = null,
    val didComplete: Boolean = false
) {
    data class PaymentInfo(
        val clientSecret: String,
        val customerConfiguration: PaymentSheet.CustomerConfiguration?,
        val shouldPresent: Boolean,
        val countryCode: String?,
        val amount: Long? = null,
        val currency: String? = null,
    ) {
        /**
         * Only the light palette is customized; dark mode keeps the library's default colors.
         */
        private val paymentSheetColors = PaymentSheet.Colors.defaultLight.copy(
            primary = Color.rgb(9, 88, 206),
            componentBorder = Color.rgb(71, 71, 71),
            componentDivider = Color.rgb(71, 71, 71),
            onSurface = Color.rgb(38, 38, 38),
            subtitle = Color.rgb(71, 71, 71),
            error =  Color.rgb(165, 43, 40),
            )
        /**
         * Evaluated when each PaymentInfo is constructed, so every copy carrying a new PaymentInfo
         * builds its own appearance.
         */
        private val appearance = PaymentSheet.Appearance(
            colorsLight = paymentSheetColors,
            colorsDark = PaymentSheet.Colors.defaultDark,
            shapes = PaymentSheet.Shapes(cornerRadiusDp = 12f, borderStrokeWidthDp = 0.5f),
            typography = PaymentSheet.Typography.default.copy(fontResId = R.font.robotoregular),
            primaryButton = PaymentSheet.PrimaryButton(
                shape = PaymentSheet.PrimaryButtonShape(
                    cornerRadiusDp = 24f
                ),
                colorsLight = PaymentSheet.PrimaryButtonColors.defaultLight,
                colorsDark = PaymentSheet.PrimaryButtonColors.defaultDark)
        )

        @OptIn(ExperimentalPaymentMethodLayoutApi::class)
        fun paymentSheetConfig(enablePaypal: Boolean, enableEmail: Boolean): PaymentSheet.Configuration {
            val builder = PaymentSheet.Configuration.Builder(merchantDisplayName = "use as default")
                .customer(this@PaymentInfo.customerConfiguration)
                .appearance(appearance)

            // With email collection off, an empty email is supplied as the default billing detail;
            // attachDefaultsToPaymentMethod below attaches these defaults to the payment method.
            if (!enableEmail) {
                builder.defaultBillingDetails(
                    PaymentSheet.BillingDetails(
                        address = null,
                        email = ""
                    )
                )
            }

            // Email is either always requested or never; phone and address are set to Never in
            // both cases.
            val emailCollectionMode = if (enableEmail) {
                BillingDetailsCollectionConfiguration.CollectionMode.Always
            }
            else {
                BillingDetailsCollectionConfiguration.CollectionMode.Never
            }

            // The external method id "external_paypal" is the same type string that the view
            // model's confirm handler accepts; any other id would reach its throwing branch.
            builder.allowsDelayedPaymentMethods(true)
                .billingDetailsCollectionConfiguration(
                    BillingDetailsCollectionConfiguration(
                        phone = BillingDetailsCollectionConfiguration.CollectionMode.Never,
                        email = emailCollectionMode,
                        address = BillingDetailsCollectionConfiguration.AddressCollectionMode.Never,
                        attachDefaultsToPaymentMethod = true,
                    )
                )
                .externalPaymentMethods(
                    if (enablePaypal) listOf("external_paypal")
                    else emptyList()
                )
                .paymentMethodLayout(PaymentSheet.PaymentMethodLayout.Vertical)
            return builder.build()
        }
    }
}
