package com.beltaria.unity.stripe.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The Compose theme the payment screens are drawn in.
 */
@Composable
fun PaymentSheetExampleTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
