package com.zalnorex.zalnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.FormData;
import unnamed.PrefsHelper;
import vault.VaultServer;

@RunWith(RobolectricTestRunner.class)
public class ZalnorexAutofillServiceTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    /**
     * The password variation of the text class; when a form has no autofill hints, the service
     * tells fields apart by input types like these.
     */
    private static final int PASSWORD = TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private VaultServer vault;
    private ZalnorexAutofillService service;
    /**
     * Autofill ids of every field that form() builds, in order, across all forms in one test;
     * context() takes entry 0 as the focused id, and comparing the whole list holds only while a
     * single form has been built.
     */
    private final List<AutofillId> fieldIds = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with port(); T is the only
        // token this vault accepts.
        vault = new VaultServer(0, "T");
        service = Robolectric.setupService(ZalnorexAutofillService.class);
        signIn("T");
    }

    @After
    public void tearDown() {
        vault.stop();
    }

    /**
     * commit() returns only after the write, so the service sees the new token and URL on its next
     * request.
     */
    private void signIn(String token) {
        PrefsHelper.getPrefs(service).edit().putString("token", token)
                .putString("baseUrl", "http://127.0.0.1:" + vault.port()).commit();
    }

    /**
     * Seeds the vault by calling the static createItem directly with the accepted token, bypassing
     * the save flow.
     */
    private void store(String title, String url, String username, String password) throws Exception {
        ZalnorexAutofillService.createItem("http://127.0.0.1:" + vault.port(), "T", title, url, username, password);
    }

    /** A form on the given site (or, with null, in a native app) with one field per input type. */
    private AssistStructure form(String webDomain, String appPackage, String[] hints, int[] inputTypes, String... texts) {
        // The views live in a started activity, so that the AssistStructure constructor below can
        // walk its window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A browser reports its page's domain on a view node; here the container node carries it
        // for the whole form.
        LinearLayout page = new LinearLayout(activity) {
            @Override
            public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                super.onProvideAutofillStructure(structure, flags);
                if (webDomain != null) structure.setWebDomain(webDomain);
            }
        };
        // Marks the container important so that its node, and the web domain on it, is kept in the
        // autofill structure.
        page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        for (int i = 0; i < inputTypes.length; i++) {
            EditText field = new EditText(activity);
            field.setInputType(inputTypes[i]);
            // texts must have one entry per input type, and so must hints when it is not null; a
            // shorter array throws ArrayIndexOutOfBoundsException.
            if (hints != null) field.setAutofillHints(hints[i]);
            field.setText(texts[i]);
            page.addView(field);
            fieldIds.add(field.getAutofillId());
        }
        activity.setContentView(page);
        // Runs pending main-looper work so the content view is attached and laid out before its
        // structure is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // AssistStructure's hidden constructor: true asks for an autofill structure, and 0 passes
        // no flags.
        AssistStructure structure = ReflectionHelpers.callConstructor(AssistStructure.class,
                from(Activity.class, activity), from(boolean.class, true), from(int.class, 0));
        // With no web domain, the package is the form's origin; the app tests show app.example.com
        // and com.other.app both matched and stored this way.
        structure.setActivityComponent(new ComponentName(appPackage, appPackage + ".Login"));
        return structure;
    }

    /**
     * A browser page with explicit username and password hints; the web domain, not the browser's
     * package, decides which site's logins apply.
     */
    private AssistStructure login(String webDomain, String username, String password) {
        return form(webDomain, "com.android.chrome", new String[] {View.AUTOFILL_HINT_USERNAME, View.AUTOFILL_HINT_PASSWORD},
                new int[] {TEXT, PASSWORD}, username, password);
    }

    /**
     * Hidden FillContext constructor: request id 1, the structure, and the first built field as
     * the focused id.
     */
    private FillContext context(AssistStructure structure) {
        return ReflectionHelpers.callConstructor(FillContext.class,
                from(int.class, 1), from(AssistStructure.class, structure), from(AutofillId.class, fieldIds.get(0)));
    }

    private FillResponse fill(AssistStructure structure) throws Exception {
        // Request id 1, a single context, an empty hint list, null client state, flags 0, and null
        // inline-suggestion request and intent sender.
        FillRequest request = ReflectionHelpers.callConstructor(FillRequest.class, from(int.class, 1),
                from(List.class, Arrays.asList(context(structure))), from(List.class, new ArrayList<String>()),
                from(Bundle.class, null), from(int.class, 0), from(InlineSuggestionsRequest.class, null),
                from(IntentSender.class, null));
        Answer answer = new Answer();
        // FillCallback wraps the proxy as its IFillCallback, so the service's onSuccess or
        // onFailure lands in Answer; 1 is the request id.
        service.onFillRequest(request, new CancellationSignal(), ReflectionHelpers.callConstructor(FillCallback.class,
                from(IFillCallback.class, answer.as(IFillCallback.class)), from(int.class, 1)));
        // Every fill is expected to succeed; an empty answer, as in
        // fillAnswersEmptyWithoutTokenOrLoginField, comes back here as a null response.
        assertEquals("onSuccess", answer.await().method);
        return (FillResponse) answer.value;
    }

    private String save(AssistStructure structure) throws Exception {
        // SaveRequest's hidden constructor takes ArrayLists: the single context, null client
        // state, and an empty list of dataset ids.
        SaveRequest request = ReflectionHelpers.callConstructor(SaveRequest.class,
                from(ArrayList.class, new ArrayList<>(Arrays.asList(context(structure)))),
                from(Bundle.class, null), from(ArrayList.class, new ArrayList<String>()));
        Answer answer = new Answer();
        service.onSaveRequest(request, ReflectionHelpers.callConstructor(SaveCallback.class,
                from(ISaveCallback.class, answer.as(ISaveCallback.class))));
        // Only the name of the callback method is returned; a failure message is not checked.
        return answer.await().method;
    }

    /**
     * index counts create calls in the order the vault received them; the string is the JSON body
     * exactly as posted.
     */
    private JSONObject storedItem(int index) throws Exception {
        return new JSONObject(vault.items.get(index));
    }

    /** Catches the answer that the service sends back to the system, from whatever thread. */
    private static final class Answer implements InvocationHandler {
        /**
         * Released by the first onSuccess or onFailure; a later call still overwrites method and
         * value but does not wake anyone again.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on whichever thread calls the proxy and read after await; the latch's countDown
         * and await make the writes visible.
         */
        String method;
        Object value;

        @Override
        public Object invoke(Object proxy, Method called, Object[] args) {
            // Only the two reply methods are recorded; any other call on the proxy gets null back.
            if (called.getName().equals("onSuccess") || called.getName().equals("onFailure")) {
                method = called.getName();
                // The last argument is the reply's payload, such as the FillResponse for a fill; a
                // call with no arguments gives null.
                value = args == null ? null : args[args.length - 1];
                done.countDown();
            }
            return null;
        }

        <T> T as(Class<T> type) {
            // A dynamic proxy for the callback interface that sends every call to invoke.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        Answer await() throws InterruptedException {
            // Waits up to 20 seconds, idling the main looper every 10 ms; the test runs on that
            // looper's thread, so work queued there would otherwise never run.
            long end = System.currentTimeMillis() + 20000;
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("no answer", System.currentTimeMillis() < end);
            }
            return this;
        }
    }

    @Test
    public void fillOffersTheSitesLoginsAndAsksToSave() throws Exception {
        store("Example", "https://www.example.com/login", "alice", "pw1");
        store("Other", "https://other.org", "bob", "pw2");

        FillResponse response = fill(login("m.example.com", "", ""));

        List<Dataset> datasets = response.getDatasets();
        assertEquals(1, datasets.size());
        Dataset dataset = datasets.get(0);
        // The dataset fills both fields, username first, by their ids.
        assertEquals(fieldIds, dataset.getFieldIds());
        assertEquals("alice", dataset.getFieldValues().get(0).getTextValue().toString());
        assertEquals("pw1", dataset.getFieldValues().get(1).getTextValue().toString());
        // Inflates field 0's presentation to read its label, which joins the title and the
        // username with a middle dot.
        View label = dataset.getFieldPresentation(0).apply(service, new LinearLayout(service));
        assertEquals("Example · alice", ((TextView) label.findViewById(android.R.id.text1)).getText().toString());
        // A save prompt is attached even when logins are offered.
        assertNotNull(response.getSaveInfo());
    }

    @Test
    public void fillOffersAnAppOnlyTheLoginsSavedUnderItsPackage() throws Exception {
        store("Example", "https://example.com", "alice", "pw1");
        int[] loginTypes = {TEXT, PASSWORD};
        assertNull(fill(form(null, "app.example.com", null, loginTypes, "", "")).getDatasets());
        // The match check includes the host, so this save posts a new item under the package name
        // even though the username and password are the same; the next fill then finds that item.
        assertEquals("onSuccess", save(form(null, "app.example.com", null, loginTypes, "alice", "pw1")));
        assertEquals(1, fill(form(null, "app.example.com", null, loginTypes, "", "")).getDatasets().size());
    }

    @Test
    public void fillAnswersEmptyWithoutTokenOrLoginField() throws Exception {
        store("Example", "https://example.com", "alice", "pw1");
        // A lone number field is no login field, so the fill answers with a null response.
        assertNull(fill(form("example.com", "com.android.chrome", null, new int[] {InputType.TYPE_CLASS_NUMBER}, "")));

        // Without a token, a proper login form also gets a null response.
        PrefsHelper.getPrefs(service).edit().remove("token").commit();
        assertNull(fill(login("example.com", "", "")));
    }

    @Test
    public void fillOffersNothingWhenTheVaultRefusesTheToken() throws Exception {
        store("Example", "https://example.com", "alice", "pw1");
        signIn("expired");
        // The vault answers 401 for this token; fill still succeeds, with no datasets but with a
        // save prompt, unlike the no-token case.
        FillResponse response = fill(login("example.com", "", ""));
        assertNull(response.getDatasets());
        assertNotNull(response.getSaveInfo());
    }

    @Test
    public void parseFallsBackToInputTypeWithoutHints() {
        // With no hints, the number field is skipped, the email-typed text field becomes the
        // username, and the password-variation field becomes the password.
        FormData form = ZalnorexAutofillService.parseStructure(form("example.com", "com.android.chrome", null,
                new int[] {InputType.TYPE_CLASS_NUMBER, TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, PASSWORD},
                "42", "alice@example.com", "pw1"));
        assertEquals(fieldIds.get(1), form.usernameId);
        assertEquals(fieldIds.get(2), form.passwordId);
    }

    @Test
    public void hostsMatchAcrossSubdomainsWwwPathsAndPorts() {
        assertEquals("example.com", ZalnorexAutofillService.extractHost(" https://WWW.Example.com/login?next=1 "));
        assertEquals("example.com", ZalnorexAutofillService.extractHost("www.example.com:8443/login"));
        // Either host may be a subdomain of the other, but only at a dot, so badexample.com fails;
        // an empty host matches nothing.
        assertTrue(ZalnorexAutofillService.domainMatches("example.com", "example.com"));
        assertTrue(ZalnorexAutofillService.domainMatches("example.com", "m.example.com"));
        assertTrue(ZalnorexAutofillService.domainMatches("login.example.com", "example.com"));
        assertFalse(ZalnorexAutofillService.domainMatches("example.com", "badexample.com"));
        assertFalse(ZalnorexAutofillService.domainMatches("example.com", "other.org"));
        assertFalse(ZalnorexAutofillService.domainMatches("", "example.com"));
    }

    @Test
    public void saveStoresANewLoginOnce() throws Exception {
        // The surrounding spaces are trimmed from the username; the title and url come from the
        // web domain.
        assertEquals("onSuccess", save(login("example.com", " alice@example.com ", "pw1")));
        assertEquals(1, vault.items.size());
        JSONObject item = storedItem(0);
        assertEquals("example.com", item.getString("title"));
        JSONArray fields = item.getJSONArray("fields");
        // Fields are posted in the order url, user, password; a value with an @ is typed email,
        // while "bob" in the app test is typed username.
        assertEquals("{\"type\":\"url\",\"value\":\"example.com\"}", fields.get(0).toString());
        assertEquals("{\"type\":\"email\",\"value\":\"alice@example.com\"}", fields.get(1).toString());
        assertEquals("{\"type\":\"password\",\"value\":\"pw1\"}", fields.get(2).toString());

        assertEquals("onSuccess", save(login("www.example.com", "alice@example.com", "pw1")));
        assertEquals(1, vault.items.size());
    }

    @Test
    public void saveSkipsWithoutPasswordOrTokenAndFailsWhenTheVaultIsDown() throws Exception {
        // A password of only a space, and then a missing token, both make save report success
        // without reaching the vault.
        assertEquals("onSuccess", save(login("example.com", "alice", " ")));
        PrefsHelper.getPrefs(service).edit().remove("token").commit();
        assertEquals("onSuccess", save(login("example.com", "alice", "pw1")));
        assertTrue(vault.items.isEmpty());

        signIn("T");
        // With the vault stopped, the failing network call is reported as onFailure.
        vault.stop();
        assertEquals("onFailure", save(login("example.com", "alice", "pw1")));
    }

    @Test
    public void saveFromAnAppUsesItsPackageAndLabel() throws Exception {
        // Installs a package with a fixed label in Robolectric's package manager, so the service
        // can look up the app's name.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.other.app";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Other App";
        shadowOf(service.getPackageManager()).installPackage(app);

        assertEquals("onSuccess", save(form(null, "com.other.app", null, new int[] {TEXT, PASSWORD}, "bob", "pw2")));
        JSONObject item = storedItem(0);
        // For an app, the title is the app's label and the url field holds its package name.
        assertEquals("Other App", item.getString("title"));
        assertEquals("{\"type\":\"url\",\"value\":\"com.other.app\"}", item.getJSONArray("fields").get(0).toString());
        assertEquals("{\"type\":\"username\",\"value\":\"bob\"}", item.getJSONArray("fields").get(1).toString());
    }
}
