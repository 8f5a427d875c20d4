/*
 * Takes the setToken call from the Flutter side and stores its token and baseUrl arguments in the
 * shared preferences; any other method is answered with notImplemented.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class ChannelHandler implements Channel.Handler {
    private final Context context;

    public ChannelHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(Channel.Call call, Channel.Result result) {
        if (!"setToken".equals(call.method)) {
            result.notImplemented();
            return;
        }
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();
        for (String key : new String[] {"token", "baseUrl"}) {
            String value = call.argument(key);
            // A null or absent value removes the key, so sending both as null signs out.
            if (value == null) editor.remove(key);
            else editor.putString(key, value);
        }
        editor.apply();
        result.success(null);
    }
}
