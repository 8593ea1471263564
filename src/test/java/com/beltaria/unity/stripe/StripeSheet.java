package com.beltaria.unity.stripe;

import android.content.Intent;

import com.stripe.android.paymentsheet.ExternalPaymentMethodResultHandler;
import com.stripe.android.paymentsheet.PaymentSheet;
import com.stripe.android.paymentsheet.PaymentSheetContractV2;
import com.stripe.android.paymentsheet.PaymentSheetResult;

import java.util.List;

/** Reads and answers the PaymentSheet's activity intents, whose classes are Kotlin-internal (public to Java). */
public final class StripeSheet {
    /** The extra that carries an external payment method's result back to the sheet. */
    public static final String EXTERNAL_RESULT = ExternalPaymentMethodResultHandler.EXTRA_EXTERNAL_PAYMENT_METHOD_RESULT;

    private StripeSheet() {
    }

    /** The data Intent the sheet's activity returns with this result. */
    public static Intent result(PaymentSheetResult result) {
        return new Intent().putExtras(new PaymentSheetContractV2.Result(result).toBundle());
    }

    public static PaymentSheet.Configuration config(Intent started) {
        return PaymentSheetContractV2.Args.Companion.fromIntent$paymentsheet_release(started).getConfig$paymentsheet_release();
    }

    public static String clientSecret(Intent started) {
        return ((PaymentSheet.InitializationMode.PaymentIntent) PaymentSheetContractV2.Args.Companion
                .fromIntent$paymentsheet_release(started).getInitializationMode$paymentsheet_release()).getClientSecret();
    }

    public static List<String> externalPaymentMethods(PaymentSheet.Configuration config) {
        return config.getExternalPaymentMethods$paymentsheet_release();
    }
}
