package com.jallatra.evvalio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.unity3d.player.UnityPlayer;

public class ChromeTabsHelper{

    private static final String UNITY_RECEIVER = "ChromeTabsListener";
    private static final String LOG_MESSAGE = "OnChromeTabMessage";
    private static final String ERROR_MESSAGE = "OnChromeTabError";

    /**
     * Shared by all calls and activities. providerPkg and the client persist between openCustomTab
     * calls until unbind or a service disconnect clears them.
     */
    private static CustomTabsSession customTabsSession;
    private static CustomTabsClient customTabsClient;
    private static CustomTabsServiceConnection connection;
    private static String providerPkg;
    private static String pendingUrl;

    // Prefer Chrome packages in this order. If none present, fall back to the system's default CCT handler.
    private static final String[] CHROME_PACKAGES = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.chrome.canary"
    };

    /**
     * Open a URL in an enhanced Custom Tab (or fallback to standard browser).
     * @param activity current Unity activity
     * @param url URL to open
     */
    public static void openCustomTab(@NonNull final Activity activity, @NonNull final String url) {
        // Binding is asynchronous, so on a first call launchCct usually runs before the service
        // connects. The tab then opens without a session, and the URL is queued in pendingUrl.
        try {
            ensureProvider(activity);
            // Null only when no listed Chrome build supports Custom Tabs and getPackageName found
            // no other provider.
            if (providerPkg != null) {
                bindCustomTabsService(activity, providerPkg);
                launchCct(activity, url, providerPkg);
            } else {
                // No Custom Tabs provider available; fall back to standard browser intent
                UnityPlayer.UnitySendMessage(UNITY_RECEIVER, LOG_MESSAGE, "No CCT provider available. Falling back to ACTION_VIEW");
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception e) {
            // Any exception from selection, binding or launch falls back to a plain view intent. A
            // second failure is only reported to Unity.
            UnityPlayer.UnitySendMessage(UNITY_RECEIVER, ERROR_MESSAGE, "openCustomTab failure, fallback to ACTION_VIEW, error: " + e);
            try {
                UnityPlayer.UnitySendMessage(UNITY_RECEIVER, LOG_MESSAGE, "No CCT provider available. Falling back to ACTION_VIEW");
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            catch (Exception e2) {
                UnityPlayer.UnitySendMessage(UNITY_RECEIVER, ERROR_MESSAGE, "Failed to open browser: " + e2.getMessage());
            }
        }
    }

    /**
     * Explicitly unbind the Custom Tabs service connection.
     */
    public static void unbind(@NonNull final Activity activity) {
        if (connection != null) {
            try {
                activity.unbindService(connection);
            } catch (Exception ignored) {}
            connection = null;
        }
        customTabsClient = null;
        customTabsSession = null;
        // Clearing providerPkg forces provider selection again on the next openCustomTab.
        providerPkg = null;
        pendingUrl = null;
    }

    /**
     * Custom Tabs cannot be closed programmatically; this only reports that to Unity.
     */
    public static void closeCustomTab(){
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, LOG_MESSAGE, "closeCustomTab: Custom Tabs cannot be closed programmatically.");
    }

    // === Provider selection and session/service binding ===

    private static void ensureProvider(@NonNull Activity activity) {
        // Selection runs once, so a browser installed or removed later goes unnoticed until unbind
        // resets providerPkg.
        if (providerPkg != null) return;
        // Prefer Chrome if installed and supports CCT
        for (String pkg : CHROME_PACKAGES) {
            if (supportsCustomTabs(activity, pkg)) {
                providerPkg = pkg;
                UnityPlayer.UnitySendMessage(UNITY_RECEIVER, LOG_MESSAGE, "Using Chrome CCT provider: " + providerPkg);
                return;
            }
        }
        // Fallback to system/default CCT provider (could be another browser that supports CCT)
        providerPkg = CustomTabsClient.getPackageName(activity.getApplicationContext(), null);
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, LOG_MESSAGE, "Using system CCT provider: " + providerPkg);

    }

    private static boolean supportsCustomTabs(@NonNull Activity activity, @NonNull String pkg) {
        PackageManager pm = activity.getPackageManager();
        // Modern action
        Intent serviceIntent = new Intent("androidx.browser.customtabs.action.CustomTabsService");
        serviceIntent.setPackage(pkg);
        // Both the androidx and the older support-library service actions are checked, since a
        // browser may declare either.
        if (pm.resolveService(serviceIntent, 0) != null) return true;
        // Legacy action fallback
        Intent legacy = new Intent("android.support.customtabs.action.CustomTabsService");
        legacy.setPackage(pkg);
        return pm.resolveService(legacy, 0) != null;
    }

    private static void bindCustomTabsService(@NonNull final Activity activity, String pkg) {
        // customTabsClient is set only once the service connects, so a held connection also marks
        // a bind still pending; either way the call does not bind again.
        if (customTabsClient != null || connection != null) return; // already bound or binding
        if (pkg == null) return;
        boolean isSuccess = CustomTabsClient.bindCustomTabsService(
                activity,
                pkg,
                connection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
                        customTabsClient = client;
                        // Warmup and create a session for pre-warming
                        customTabsClient.warmup(0);
                        customTabsSession = customTabsClient.newSession(new CustomTabsCallback() {
                            @Override
                            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                                UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnChromeTabNavigation", String.valueOf(navigationEvent));
                            }
                            @Override
                            public void onActivityResized(int height, int width, Bundle extras) {
                                // Sent as height then width, e.g. "800x600" for height 800 and
                                // width 600.
                                UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnChromeTabResized", height + "x" + width);
                            }
                        });
                        // If a URL was requested before the service was ready, prefetch it now.
                        if (pendingUrl != null && customTabsSession != null) {
                            // Only the most recently queued URL is prefetched, and the queue is
                            // then emptied.
                            customTabsSession.mayLaunchUrl(Uri.parse(pendingUrl), null, null);
                            pendingUrl = null;
                        }
                    }

                    /**
                     * Called when the service is disconnected.
                     */
                    @Override
                    public void onServiceDisconnected(@NonNull ComponentName componentName) {
                        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, LOG_MESSAGE, "onServiceDisconnected");
                        // connection and providerPkg are kept: the binding stays, and the system
                        // connects it again when the service restarts.
                        customTabsClient = null;
                        customTabsSession = null;
                    }
                }
        );
        if (!isSuccess) connection = null; // not bound, so the next openCustomTab tries again
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, LOG_MESSAGE, "bindCustomTabsService(" + pkg + ") -> " + isSuccess);
    }

    private static void launchCct(@NonNull Activity activity, @NonNull String url, String pkg) {
        // Only a session-backed builder routes navigation and resize events to Unity. Without one,
        // the tab reports nothing.
        final CustomTabsIntent.Builder builder =
                (customTabsSession != null)
                        ? new CustomTabsIntent.Builder(customTabsSession)
                        : new CustomTabsIntent.Builder();
        int toolbar = android.graphics.Color.parseColor("#1976D2");
        // 1) Apply customizations (color scheme, toolbar, toggles, etc.)
        builder.setToolbarColor(toolbar);
        builder.setShowTitle(true);
        builder.setUrlBarHidingEnabled(true); // hide the URL bar on scroll

        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM);
        builder.setBackgroundInteractionEnabled(false);

        final CustomTabsIntent customTabsIntent = builder.build();
        // Pinning the package keeps a chooser or another browser from replacing the chosen
        // provider.
        customTabsIntent.intent.setPackage(pkg);

        // 2) Kick off prefetch: mayLaunchUrl is called before launch.
        if (customTabsSession != null) {
            // Passing null for the extras and alternate URLs.
            customTabsSession.mayLaunchUrl(Uri.parse(url), null, null);
        } else {
            // Service not connected yet; queue one URL to prefetch once connected.
            pendingUrl = url;
        }

        // 3) Launch the tab AFTER mayLaunchUrl
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }
}
