// Stand-in for Google Pay's wallet library (not served): the environment constant the plug-in names.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_TEST = 3;

    private WalletConstants() {
    }
}
