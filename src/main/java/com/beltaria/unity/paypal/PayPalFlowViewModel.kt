package com.beltaria.unity.paypal

internal val PAY_PAL_BASE_URL = "https://api-m.paypal.com"

// Formats an amount in minor units (cents) as "units.cents"
internal fun Long.toAmountString(): String {
    // For example, 1234 gives "12.34" and 5 gives "0.05".
    val dollars = this / 100
    val cents = this % 100
    return "$dollars" + "." + "$cents".padStart(2, '0')
}
