/*
 * Opens the single private preferences file where the channel handler writes the token and base
 * URL and where the autofill service reads them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {
    private PrefsHelper() {}

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("zalnorex", Context.MODE_PRIVATE);
    }

    public static void registerPlugins(EngineHost engine) {
        // Stands for the registrant that Flutter's tool generates from the Dart side's plugin list, which this project doesn't hold.
    }
}
