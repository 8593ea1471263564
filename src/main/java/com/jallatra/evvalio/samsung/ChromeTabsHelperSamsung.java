package com.jallatra.evvalio.samsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

/**
 * All state is static, so there is one tab state and one service binding per process, shared by
 * every Activity that calls in.
 */
public class ChromeTabsHelperSamsung {

    private static CustomTabsClient customTabsClient;
    private static CustomTabsSession customTabsSession;
    private static CustomTabsServiceConnection connection;
    private static boolean isTabOpen = false;

    /**
     * Open Chrome Tab
     * This method creates a CustomTabs service binding and opens the URL in Chrome Tab
     */
    public static void openCustomTab(Activity activity, String url) {
        try {
            // Build custom tabs intent with the blue toolbar color #1976D2
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(Color.parseColor("#1976D2"));
            builder.setShowTitle(true);
            builder.setUrlBarHidingEnabled(true);
            builder.addDefaultShareMenuItem();

            CustomTabsIntent customTabsIntent = builder.build();

            // Bind to Custom Tabs service if not already bound
            bindCustomTabsService(activity);

            // Launch the URL
            safedk_CustomTabsIntent_launchUrl(customTabsIntent, activity, Uri.parse(url));
            
            // Set on both paths, so a closed message follows every tab reported as opened.
            isTabOpen = true;
            
            // Notify Unity
            UnityPlayer.UnitySendMessage("ChromeTabsListener", "OnChromeTabOpened", url);

        } catch (Exception e) {
            // Any exception from building or launching the tab, including a bad URL, lands here
            // and retries once with a plain VIEW intent.
            try {
                // Fallback to regular browser if Chrome tabs fail
                safedk_Activity_startActivity(activity,
                        new Intent("android.intent.action.VIEW", Uri.parse(url)));
                isTabOpen = true;
                UnityPlayer.UnitySendMessage("ChromeTabsListener", "OnChromeTabOpened", url);
            } catch (Exception fallbackException) {
                UnityPlayer.UnitySendMessage("ChromeTabsListener", "OnChromeTabError", 
                    "Failed to open browser: " + fallbackException.getMessage());
            }
        }
    }

    /**
     * Close Chrome Tab
     * Note: For Custom Tabs, we notify Unity that the user should navigate back manually
     * or close the tab. The actual closing is handled by the user or system.
     */
    public static void closeCustomTab() {
        // Sends the closed message at most once per open, because the flag is cleared first.
        if (isTabOpen) {
            isTabOpen = false;
            
            // Notify Unity that the tab should be closed (user action required)
            UnityPlayer.UnitySendMessage("ChromeTabsListener", "OnChromeTabClosed", "User must close manually");
        }
    }

    /**
     * Check if Chrome Tab is currently open
     */
    public static boolean isCustomTabOpen() {
        return isTabOpen;
    }

    /**
     * Handle application resume - check if tab is still open
     */
    public static void onApplicationResume() {
        // The real tab state cannot be queried here. Any resume after an open counts as a close,
        // which also fires after brief interruptions such as a permission dialog.
        if (isTabOpen) {
            // Assume the user might have closed the tab, update state
            isTabOpen = false;
            UnityPlayer.UnitySendMessage("ChromeTabsListener", "OnChromeTabClosed", "App resumed - tab likely closed");
        }
    }

    /**
     * Bind to Custom Tabs Service for better performance
     */
    private static void bindCustomTabsService(Activity activity) {
        // The client is set only in the asynchronous connect callback, and the launch that triggers
        // binding does not wait for it; a held connection keeps a second call from binding again.
        if (customTabsClient != null || connection != null) {
            return; // Already bound or binding
        }

        String packageName = getCustomTabsPackage(activity);
        if (packageName == null) {
            return; // Custom Tabs not available
        }

        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                customTabsClient = client;
                // Warmup and the session run only after the connection is made; the session is
                // stored but not passed to the intent builder.
                customTabsClient.warmup(0L);
                customTabsSession = customTabsClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                customTabsClient = null;
                customTabsSession = null;
            }
        };

        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, connection)) {
            connection = null; // Not bound, so the next open tries again
        }
    }

    /**
     * Get the package name of the Custom Tabs service provider
     */
    private static String getCustomTabsPackage(Activity activity) {
        String[] possibleVendorPackages = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.chrome.canary",
            "com.microsoft.emmx",
            "org.mozilla.firefox",
            "com.opera.browser"
        };

        String packageNameToUse = null;

        // The http intent resolves to the default browser. If no default is set, the system
        // resolver is returned instead, which matches no vendor and falls through to Chrome.
        android.content.pm.ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0);
        
        if (resolveInfo != null) {
            String defaultBrowserPackage = resolveInfo.activityInfo.packageName;
            for (String vendorPackage : possibleVendorPackages) {
                if (vendorPackage.equals(defaultBrowserPackage)) {
                    packageNameToUse = vendorPackage;
                    break;
                }
            }
        }

        // Never returns null, so binding is always attempted, even when Chrome is not installed.
        if (packageNameToUse == null) {
            packageNameToUse = "com.android.chrome";
        }

        return packageNameToUse;
    }

    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is skipped silently, with no error sent to Unity.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public static void safedk_CustomTabsIntent_launchUrl(CustomTabsIntent customTabsIntent,
            Context context, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        customTabsIntent.launchUrl(context, uri);
    }
}
