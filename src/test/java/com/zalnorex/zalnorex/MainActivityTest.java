/*
 * Robolectric test that starts MainActivity and drives its autofill channel through the stub
 * messenger, the way the Dart side would. A setToken call stores the token and base URL, a
 * setToken with null values removes both keys, and an unknown method gets notImplemented.
 */
package com.zalnorex.zalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Channel;
import unnamed.Messenger;
import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each reply appends a marker, so the final assertion checks the order and the number of
     * replies as well as their kind.
     */
    private final StringBuilder replies = new StringBuilder();
    private final Channel.Result result = new Channel.Result() {
        @Override public void success(Object value) { replies.append("success;"); }
        @Override public void notImplemented() { replies.append("notImplemented;"); }
    };

    @Test
    public void startsAndTakesTheTokenOnTheAutofillChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("com.zalnorex.zalnorex", activity.getPackageName());
        // Messenger.send calls the handler at once, and apply() updates the in-memory preferences
        // at once, so the reads below need no waiting.
        Messenger dart = activity.engine.executor.messenger;
        SharedPreferences prefs = PrefsHelper.getPrefs(activity);

        Map<String, Object> login = new HashMap<>();
        login.put("token", "T1");
        login.put("baseUrl", "http://127.0.0.1:8080");
        dart.send("zalnorex/autofill", "setToken", login, result);
        assertEquals("T1", prefs.getString("token", null));
        assertEquals("http://127.0.0.1:8080", prefs.getString("baseUrl", null));

        Map<String, Object> logout = new HashMap<>();
        // Keys are present with null values; the handler removes a key in this case just as it
        // does for an absent one, because both read back as null.
        logout.put("token", null);
        logout.put("baseUrl", null);
        dart.send("zalnorex/autofill", "setToken", logout, result);
        assertFalse(prefs.contains("token"));
        assertFalse(prefs.contains("baseUrl"));

        dart.send("zalnorex/autofill", "getToken", null, result);
        assertEquals("success;success;notImplemented;", replies.toString());
    }
}
