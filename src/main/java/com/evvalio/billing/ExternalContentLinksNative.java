/*
 * Connects Unity game code to the Play Billing external content link program and reports every
 * outcome back to a Unity GameObject through UnitySendMessage. A lazily created singleton holds
 * one Activity and one BillingClient. Callers must call initialize first, then connect, and only
 * then checkAvailability or launchExternalLink. Each public method checks that state first and
 * sends an error event under its own result name instead of throwing. Results arrive later on the
 * listener callbacks, always formatted as "code|message".
 */
package com.evvalio.billing;

import android.app.Activity;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.LaunchExternalLinkParams;
import com.android.billingclient.api.LaunchExternalLinkResponseListener;
import com.unity3d.player.UnityPlayer;

public class ExternalContentLinksNative {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ExternalContentLinksNative instance;

    private Activity activity;
    private BillingClient billingClient;
    /**
     * Name of the Unity GameObject that receives every event; initialize replaces this default
     * only with a non-null, non-empty name.
     */
    private String unityReceiver = "ExternalContentLinksManager";

    public static ExternalContentLinksNative getInstance() {
        if (instance == null) instance = new ExternalContentLinksNative();
        return instance;
    }

    private boolean isConnected() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Calling this again updates the Activity and receiver but keeps the existing client, which
     * stays built from the first Activity passed in.
     */
    public void initialize(Activity activity, String unityReceiver) {
        this.activity = activity;

        if (unityReceiver != null && !unityReceiver.isEmpty()) {
            this.unityReceiver = unityReceiver;
        }

        //Instance exists. No need to create it again
        if (billingClient != null) {
            return;
        }

        // The program enabled here must be the same one that checkAvailability and
        // launchExternalLink ask for.
        billingClient = BillingClient
                .newBuilder(activity)
                .enableBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
                .build();
    }

    public void connect() {
        if (!ensureReady("OnConnectionResult")) return;

        if (isConnected()) {
            //Already connected. No need to re-open connection
            return;
        }

        // onBillingSetupFinished forwards the response code and debug message, so a null debug
        // message with code 0 arrives as "0|".
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult br) {
                int code = br.getResponseCode();
                String message = code + "|" + safe(br.getDebugMessage());
                send("OnConnectionResult", message);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Unity receives an empty string here, because send maps a null message to "".
                send("OnServiceDisconnected", null);
            }
        });
    }

    public void checkAvailability() {
        if (!ensureReady("OnAvailabilityResult")) return;
        // Without a ready client this sends the SERVICE_DISCONNECTED code, not an availability
        // answer.
        if (!ensureConnected("OnAvailabilityResult")) return;

        //Re-verify that we have access to the billing program.
        billingClient.isBillingProgramAvailableAsync(
                BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK,
                new BillingProgramAvailabilityListener() {
                    @Override
                    public void onBillingProgramAvailabilityResponse(
                            BillingResult br,
                            BillingProgramAvailabilityDetails details) {
                        // The availability details object is ignored; only the code and debug
                        // message reach Unity.
                        int code = br.getResponseCode();
                        String message = code + "|" + safe(br.getDebugMessage());
                        send("OnAvailabilityResult", message);
                    }
                }
        );
    }

    public void launchExternalLink(String linkUrl) {
        if (!ensureReady("OnLaunchResult")) return;
        if (!ensureConnected("OnLaunchResult")) return;

        // A null or empty URL is reported as the DEVELOPER_ERROR code followed by "|Missing
        // linkUrl".
        if (linkUrl == null || linkUrl.isEmpty()) {
            send("OnLaunchResult", BillingClient.BillingResponseCode.DEVELOPER_ERROR + "|Missing linkUrl");
            return;
        }

        Uri uri;
        try {
            // Any parse failure is caught and reported with the offending URL appended to the
            // message.
            uri = Uri.parse(linkUrl);
        } catch (Throwable t) {
            send("OnLaunchResult", BillingClient.BillingResponseCode.DEVELOPER_ERROR + "|Invalid linkUrl - " + linkUrl);
            return;
        }

        LaunchExternalLinkParams params = LaunchExternalLinkParams.newBuilder()
                .setLinkUri(uri) //The link to open.
                //Associates this launch with the billing program enabled on the client.
                .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
                //Kind of content the link leads to.
                .setLinkType(LaunchExternalLinkParams.LinkType.LINK_TO_DIGITAL_CONTENT_OFFER)
                //How the link is opened.
                .setLaunchMode(LaunchExternalLinkParams.LaunchMode.CALLER_WILL_LAUNCH_LINK)
                .build();

        // The response is only forwarded to Unity; this class does not open the URI itself.
        billingClient.launchExternalLink(activity, params, new LaunchExternalLinkResponseListener() {
            @Override
            public void onLaunchExternalLinkResponse(BillingResult result) {
                int code = result.getResponseCode();
                String msg = code + "|" + safe(result.getDebugMessage());
                send("OnLaunchResult", msg);
            }
        });
    }

    /**
     * Each public method passes its own result event name, so failures land on the same Unity
     * callback as a real result. The activity is checked first, so if neither the activity nor the
     * client is set, the message is "no_activity".
     */
    private boolean ensureReady(String eventName) {
        if (activity == null) {
            send(eventName, BillingClient.BillingResponseCode.ERROR + "|no_activity");
            return false;
        }
        if (billingClient == null) {
            send(eventName, BillingClient.BillingResponseCode.ERROR
                    + "|BillingClient is not initialized.");
            return false;
        }
        return true;
    }

    /**
     * Reached only after ensureReady, so billingClient is non-null here and isReady alone decides
     * the result.
     */
    private boolean ensureConnected(String eventName) {
        if (!isConnected()) {
            send(eventName, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                    + "|BillingClient is not connected.");
            return false;
        }
        return true;
    }

    private void send(String eventName, String message) {
        UnityPlayer.UnitySendMessage(unityReceiver, eventName, message == null ? "" : message);
    }

    /**
     * Without this, string concatenation would turn a null debug message into "code|null".
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
