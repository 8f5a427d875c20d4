/*
 * Answers a fill request with no response at all, which tells the system there is nothing to
 * offer.
 */
package unnamed;

import android.service.autofill.FillCallback;

public final class AutofillResponses {
    private AutofillResponses() {}

    public static void sendEmpty(FillCallback callback) {
        callback.onSuccess(null);
    }
}
