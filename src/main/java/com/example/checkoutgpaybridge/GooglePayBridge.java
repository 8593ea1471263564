/*
 * Checks whether Google Pay can take card payments on this device, using the Wallet test
 * environment. The answer is published through two static fields that other code polls.
 * CheckGPayAvailable builds an IsReadyToPay JSON request, sends it, and returns at once.
 * IsGPayAvailable and the Log trace are written later in the completion listener, so readers must
 * wait for that callback before trusting the flag.
 */
package com.example.checkoutgpaybridge;

import android.app.Activity;

import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayBridge {

    /**
     * Set only by the completion listener; it is true only when the task succeeded and its result
     * was true.
     */
    public static boolean IsGPayAvailable = false;
    /**
     * Newline-separated trace of the latest check, cleared at the start of each call.
     */
    public static String Log = "";
        public static void CheckGPayAvailable(Activity activity) {

            Log = "";
            Log += "CheckGPayAvailable().Start\n";

            // A new client is created on every call.
            PaymentsClient paymentsClient =
                    Wallet.getPaymentsClient(
                            activity,
                            new Wallet.WalletOptions.Builder()
                                    .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                                    .build()
                    );

            // Описываем “чего мы ждём”
            JSONObject isReadyToPayRequest = new JSONObject();
            try {
                // Request format version 2.0, the version the Wallet JSON request uses.
                isReadyToPayRequest.put("apiVersion", 2);
                isReadyToPayRequest.put("apiVersionMinor", 0);

                // allowedPaymentMethods: CARD
                JSONArray allowedPaymentMethods = new JSONArray();

                JSONObject cardPaymentMethod = new JSONObject();
                cardPaymentMethod.put("type", "CARD");

                JSONObject parameters = new JSONObject();
                parameters.put("allowedAuthMethods", new JSONArray()
                        .put("PAN_ONLY")
                        .put("CRYPTOGRAM_3DS"));
                parameters.put("allowedCardNetworks", new JSONArray()
                        .put("MASTERCARD")
                        .put("VISA")
                        .put("AMEX")
                        .put("DISCOVER")
                        .put("INTERAC")
                        .put("JCB")
                        .put("EFTPOS")
                        .put("ELO")
                        .put("MIR")
                        .put("TROY")
                        .put("MAESTRO")
                        .put("CB"));

                cardPaymentMethod.put("parameters", parameters);
                allowedPaymentMethods.put(cardPaymentMethod);

                isReadyToPayRequest.put("allowedPaymentMethods", allowedPaymentMethods);
            } catch (JSONException e) {
                // On failure the method returns without sending the request, so IsGPayAvailable
                // keeps its previous value and Log holds only the start line.
                e.printStackTrace();
                return;
            }

            Log += "CheckGPayAvailable().Sending Request\n";
            IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayRequest.toString());
            paymentsClient.isReadyToPay(request).addOnCompleteListener(task -> {
                // getResult() throws on a failed task, so read it only on success
                Boolean result = task.isSuccessful() ? task.getResult() : null;
                Log += "CheckGPayAvailable().task.IsSuccessful = " + task.isSuccessful() + " \n";
                Log += "CheckGPayAvailable().task.result = " + result + " \n";
                Log += "CheckGPayAvailable().task.equals = " + Boolean.TRUE.equals(result) + " \n";
                // For example, a successful task returning false gives false, and a failed task
                // gives false whatever it holds.
                boolean isReady = task.isSuccessful() && Boolean.TRUE.equals(result);
                Log += "CheckGPayAvailable().isReady = " + isReady + " \n";
                IsGPayAvailable = isReady;
            });

    }

}
