/*
 * Runnable that saves one login to the vault. It asks ZalnorexAutofillService whether a matching
 * login already exists, creates an item only if none does, and then reports the outcome to the
 * system's SaveCallback.
 */
package unnamed;

import android.service.autofill.SaveCallback;

import com.zalnorex.zalnorex.ZalnorexAutofillService;

public final class SaveTask implements Runnable {
    private final String apiBaseUrl;
    private final String bearerToken;
    private final String host;
    private final boolean nativeApp;
    private final String username;
    private final String password;
    private final String title;
    private final SaveCallback callback;

    public SaveTask(ZalnorexAutofillService service, String apiBaseUrl, String bearerToken, String host,
                    boolean nativeApp, String username, String password, String title, SaveCallback callback) {
        this.apiBaseUrl = apiBaseUrl;
        this.bearerToken = bearerToken;
        this.host = host;
        this.nativeApp = nativeApp;
        this.username = username;
        this.password = password;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The check comes first so that saving the same login again does not post a second
            // item, as the saveStoresANewLoginOnce test expects.
            if (!ZalnorexAutofillService.hasMatchingLogin(apiBaseUrl, bearerToken, host, nativeApp, username, password)) {
                ZalnorexAutofillService.createItem(apiBaseUrl, bearerToken, title, host, username, password);
            }
            callback.onSuccess();
        } catch (Exception e) {
            // Any exception from either network call, such as an unreachable vault, ends in
            // onFailure with its message, which can be null.
            callback.onFailure(e.getMessage());
        }
    }
}
