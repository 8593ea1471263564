// Stand-in for Google Pay's wallet library (not served). With no Google Pay on this host it answers
// "not ready"; only a test's own call to setTestAnswer may give another answer.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;

public class PaymentsClient {
    private static Task<Boolean> testAnswer;

    PaymentsClient() {
    }

    /** For tests only: the task every readiness check answers with; null restores "not ready". */
    public static void setTestAnswer(Task<Boolean> answer) {
        testAnswer = answer;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        JSONArray methods = request.json.optJSONArray("allowedPaymentMethods");
        if (request.json.optInt("apiVersion") != 2 || methods == null || methods.length() == 0) {
            return Tasks.forException(new IllegalArgumentException("Request must name apiVersion 2 and a payment method"));
        }
        return testAnswer != null ? testAnswer : Tasks.forResult(false);
    }
}
