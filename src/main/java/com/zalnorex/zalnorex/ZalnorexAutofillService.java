/*
 * Answers the system's autofill fill and save requests for login forms. Both requests first walk
 * the latest screen with parseStructure and collectFields to find the username and password
 * fields, their typed text, and the web domain or app package. Both also read a token and an API
 * base URL from preferences. A fill request then fetches vault items on a background thread, keeps
 * those whose url matches the current host, and returns one dataset per match plus save info
 * whenever a password field exists. A save request picks a host and a title and hands the typed
 * credentials to SaveTask on its own thread.
 */
package com.zalnorex.zalnorex;

import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PrefsHelper;
import unnamed.StringUtils;
import unnamed.SaveTask;
import unnamed.Candidate;
import unnamed.FormData;
import unnamed.AutofillResponses;

public final class ZalnorexAutofillService extends AutofillService {

    @Override
    public final void onFillRequest(FillRequest request, CancellationSignal cancellationSignal,FillCallback callback) {

        // The last fill context holds the most recent screen; earlier contexts belong to previous
        // screens of the same session.
        List<FillContext> contexts = request.getFillContexts();
        if (contexts.isEmpty()) {
            AutofillResponses.sendEmpty(callback);
            return;
        }

        AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
        final FormData form = parseStructure(structure);


        // With neither a username nor a password field there is nothing to fill or save, so the
        // request is answered empty and no network call is made.
        if (form.passwordId == null && form.usernameId == null) {
            AutofillResponses.sendEmpty(callback);
            return;
        }

        // ── Récupérer token + baseUrl ─────────────────────────────────────────
        String token = null;
        // A failure while reading preferences is treated the same as a missing token, and the
        // request ends with an empty response.
        try { token = PrefsHelper.getPrefs(this).getString("token", null); } catch (Exception ignored) {}
        if (token == null || token.length() == 0) {
            AutofillResponses.sendEmpty(callback);
            return;
        }
        final String bearerToken = token;

        // The default base URL is used when the preference read fails, and also when the stored
        // value is null.
        String baseUrl = "https://vault.example";
        try {
            String stored = PrefsHelper.getPrefs(this).getString("baseUrl", "https://vault.example");
            if (stored != null) baseUrl = stored;
        } catch (Exception ignored) {}
        final String apiBaseUrl = baseUrl;

        // ── Identifier l'app/site courant pour le matching ────────────────────
        // webDomain = site web (Chrome), idPackage = app native
        final String currentHost = form.webDomain != null ? form.webDomain : form.packageName;
        // The network work runs on a new thread, and the callback is answered from that thread
        // once the response is built.
        final ZalnorexAutofillService ctx = this;

        // ── Fetch items en arrière-plan ───────────────────────────────────────
        new Thread(() -> buildFillResponse(currentHost, ctx, apiBaseUrl, bearerToken, form, callback)).start();
    }

    @Override
    public final void onSaveRequest(SaveRequest request, SaveCallback callback) {
        List<FillContext> contexts = request.getFillContexts();
        // Every early exit still calls onSuccess, so the request is always completed even when
        // nothing is sent.
        if (contexts.isEmpty()) { callback.onSuccess(); return; }

        AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
        FormData form = parseStructure(structure);

        // Both values are trimmed, so a password made only of spaces becomes empty and is rejected
        // on the next check.
        String username = form.usernameText != null ? StringUtils.trim(form.usernameText).toString() : null;
        String password = form.passwordText != null ? StringUtils.trim(form.passwordText).toString() : null;

        if (password == null || password.length() == 0) { callback.onSuccess(); return; }

        // Token
        String token = null;
        try { token = PrefsHelper.getPrefs(this).getString("token", null); } catch (Exception ignored) {}
        if (token == null || token.length() == 0) { callback.onSuccess(); return; }

        String baseUrl = "https://vault.example";
        try {
            String stored = PrefsHelper.getPrefs(this).getString("baseUrl", "https://vault.example");
            if (stored != null) baseUrl = stored;
        } catch (Exception ignored) {}

        final String apiBaseUrl = baseUrl;
        final String bearerToken = token;
        final String finalUsername = username;
        final String finalPassword = password;
        // ── Extraction du host ─────────────────────────────────────────────
        String ruleHost = form.webDomain;
        // ruleHost is set only for web forms; native apps fall back to their package name as the
        // host that is saved.
        String saveHost = ruleHost != null ? ruleHost : form.packageName;

        // ── Titre ──────────────────────────────────────────────────────────
        final String saveTitle;
        // The title is chosen in order: the web domain, the app's label from the package manager,
        // the package name, and finally "Vault" when even the package is unknown.
        if (ruleHost != null) {
            saveTitle = ruleHost;
        } else {
            String label = null;
            if (form.packageName != null && form.packageName.length() != 0) {
                try {
                    PackageManager pm = getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(form.packageName, 0);
                    label = pm.getApplicationLabel(ai).toString();
                } catch (Exception ignored) {}
            }
            if (label != null) {
                saveTitle = label;
            } else if (form.packageName != null) {
                saveTitle = form.packageName;
            } else {
                saveTitle = "Vault";
            }
        }
        final String finalHost = saveHost;
        // The flag ruleHost == null marks the entry as a native app, the same meaning that
        // nativeApp has in findCandidates and hostMatches.
        new Thread(new SaveTask(this, apiBaseUrl, bearerToken, finalHost, ruleHost == null, finalUsername, finalPassword, saveTitle, callback)).start();
    }



    /**
     * Builds the fill response. Each matching vault candidate becomes one dataset, labelled with
     * its title, or with "Mail · bob" for title "Mail" and username "bob". Save info is added
     * whenever a password field was found. Any exception, network failures included, results in a
     * null response, so the callback is always answered exactly once.
     */
    public static void buildFillResponse(String currentHost, ZalnorexAutofillService ctx, String apiBaseUrl, String bearerToken, FormData form,FillCallback callback) {
        try {
            FillResponse.Builder responseBuilder = new FillResponse.Builder();
            boolean hasMatch = false;

            // ── Chercher des candidats (username + password ensemble) ───────────
            if (currentHost != null) {
                // A web domain takes subdomain matching, while a package name needs an exact
                // match, as decided by hostMatches.
                ArrayList<Candidate> candidates = findCandidates(apiBaseUrl, bearerToken, currentHost, form.webDomain == null);
                for (Candidate candidate : candidates) {
                    String u = candidate.username;
                    String p = candidate.password;
                    String displayTitle = candidate.title;
                    if (u != null && u.length() != 0) {
                        displayTitle = displayTitle + " · " + u;
                    }

                    String packageName = ctx.getPackageName();
                    RemoteViews presentation =
                            new RemoteViews(packageName, android.R.layout.simple_list_item_1);
                    presentation.setTextViewText(android.R.id.text1, displayTitle);

                    Dataset.Builder dataset = new Dataset.Builder(presentation);

                    // A candidate adds a value only for fields that exist on the form and are
                    // non-empty in the vault, so a username-only form can still be filled from an
                    // item that has a password.
                    boolean hasValue = false;
                    if (form.usernameId != null && u != null && u.length() != 0) {
                        dataset.setValue(form.usernameId, AutofillValue.forText(u));
                        hasValue = true;
                    }
                    if (form.passwordId != null && p != null && p.length() != 0) {
                        dataset.setValue(form.passwordId, AutofillValue.forText(p));
                        hasValue = true;
                    }

                    // Only datasets that set at least one field are added; a candidate whose
                    // values all miss the form is dropped.
                    if (hasValue) {
                        responseBuilder.addDataset(dataset.build());
                        hasMatch = true;
                    }
                }
            }

            // ── Enregistrement : activer SaveInfo si on a au moins le password ──────
            // p = champ obligatoire   u = optionnel (type USERNAME si présent)
            ArrayList<AutofillId> saveIds = new ArrayList<AutofillId>();
            if (form.usernameId != null) saveIds.add(form.usernameId);
            if (form.passwordId != null) saveIds.add(form.passwordId);

            // saveIds always contains passwordId here, so this branch runs exactly when a password
            // field exists. The response is returned even with no datasets, so the save prompt can
            // still appear.
            if (form.passwordId != null && !saveIds.isEmpty()) {
                int saveType = (form.usernameId != null)
                        ? (SaveInfo.SAVE_DATA_TYPE_PASSWORD | SaveInfo.SAVE_DATA_TYPE_USERNAME)
                        : SaveInfo.SAVE_DATA_TYPE_PASSWORD;
                // FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE lets the save be offered once all tracked views
                // have disappeared, for example after the login screen is left.
                responseBuilder.setSaveInfo(
                        new SaveInfo.Builder(saveType, saveIds.toArray(new AutofillId[0]))
                                .setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
                                .build()
                );
                callback.onSuccess(responseBuilder.build());
                return;
            }

            if (hasMatch) {
                callback.onSuccess(responseBuilder.build());
            } else {
                // A null response tells the framework there is nothing to offer for this request.
                callback.onSuccess(null);
            }
        } catch (Exception ignored) {
            callback.onSuccess(null);
        }
    }

    /**
     * Sends a GET for the vault items and always reads the whole body, the error stream included,
     * before disconnecting. A 2xx body must be a JSON object; its "items" array is returned, or an
     * empty array when that key is missing. Any other status also yields an empty array, while a
     * 2xx body that is not valid JSON throws JSONException.
     */
    public static JSONArray fetchItems(String apiBaseUrl, String bearerToken)
            throws IOException, JSONException {

        HttpURLConnection conn = openApiConnection(apiBaseUrl, "/api/app/items", bearerToken, "GET");
        int status = conn.getResponseCode();

        InputStream is = (status >= 200 && status < 300)
                ? conn.getInputStream() : conn.getErrorStream();

        String body;
        // The error stream can be null, so an empty stream stands in to keep the read loop
        // uniform.
        InputStream source = is != null ? is : new ByteArrayInputStream(new byte[0]);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8), 8192)) {
            StringWriter stringWriter = new StringWriter();
            char[] buffer = new char[8192];
            // The body is read in 8192-char chunks until read returns -1.
            int readLength = br.read(buffer);
            while (readLength >= 0) {
                stringWriter.write(buffer, 0, readLength);
                readLength = br.read(buffer);
            }
            body = stringWriter.toString();
        }
        conn.disconnect();
        if (status >= 200 && status < 300) {
            JSONArray items = new JSONObject(body).optJSONArray("items");
            return items == null ? new JSONArray() : items;
        } else {
            return new JSONArray();
        }
    }

    /**
     * Scans at most the items returned by fetchItems and keeps up to 8 matches in vault order.
     * Within an item, the first non-empty field of each kind wins, and "email" and "username"
     * share the username slot, so whichever appears first is used. An item is skipped when it has
     * neither a username nor a password, or when it has no url or a url that does not match host.
     */
    public static ArrayList<Candidate> findCandidates(String apiBaseUrl, String bearerToken, String host, boolean nativeApp) throws IOException, JSONException {

        JSONArray items = fetchItems(apiBaseUrl, bearerToken);
        ArrayList<Candidate> results = new ArrayList<Candidate>();

        int count = items.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;

            JSONArray fields = item.optJSONArray("fields");
            if (fields == null) continue;

            String url = null;
            String username = null;
            String password = null;

            int fieldCount = fields.length();
            for (int j = 0; j < fieldCount; j++) {
                JSONObject field = fields.optJSONObject(j);
                if (field == null) continue;
                String value = field.optString("value");
                // Empty values are skipped, so an empty url field does not block a later non-empty
                // one.
                if (value.length() == 0) continue;

                String type = field.optString("type");
                // Le type "url" détecte tous les domaines (login.live.com, pay.leboncoin.fr, etc.)
                if ("url".equals(type) && url == null) {
                    url = extractHost(value);
                } else if (("email".equals(type)) && username == null) {
                    username = value;
                } else if ("username".equals(type) && username == null) {
                    username = value;
                } else if ("password".equals(type) && password == null) {
                    password = value;
                }
            }

            // Doit avoir un password ou un username
            if (password == null && username == null) continue;
            // Doit avoir un host correspondant au site courant
            if (url == null || !hostMatches(url, host, nativeApp)) continue;

            // The title defaults to "Vault" when the item has no title key.
            String title = Objects.requireNonNull(item.optString("title", "Vault"));
            results.add(new Candidate(title, username, password));

            // Stops after 8 matches, so items further on are never examined.
            if (results.size() >= 8) break;
        }

        return results;
    }

    /**
     * Deux hosts correspondent si l'un est sous-domaine de l'autre ou identiques.
     * ex: "facebook.com" correspond à "www.facebook.com", "m.facebook.com", "api.facebook.com"
     */
    public static boolean domainMatches(String host, String other) {
        // Empty hosts never match. The dot in the suffix checks keeps "notfacebook.com" from
        // matching "facebook.com", because only "x.facebook.com" ends with ".facebook.com".
        if (host.length() == 0 || other.length() == 0) return false;
        return host.equals(other)
                || host.endsWith("." + other)
                || other.endsWith("." + host);
    }

    /** Une app native ne correspond qu'à son package exact ; un site, aussi à ses sous-domaines. */
    public static boolean hostMatches(String url, String host, boolean nativeApp) {
        // For a native app, "com.app" matches only "com.app"; subdomain matching would also let
        // "a.com.app" through.
        return nativeApp ? url.equals(host) : domainMatches(url, host);
    }



    /**
     * Reports whether the vault already holds an item with the same host, username and password.
     * Unlike findCandidates it does not skip empty values, and when host is null it matches only
     * items without a url field. A missing username on either side counts as "", so null and ""
     * compare equal, but passwords must be equal exactly, with null matching only null.
     */
    public static boolean hasMatchingLogin(String apiBaseUrl, String bearerToken, String host, boolean nativeApp, String username, String password) throws IOException, JSONException {

        JSONArray items = fetchItems(apiBaseUrl, bearerToken);
        int count = items.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            JSONArray fields = item.optJSONArray("fields");
            if (fields == null) continue;

            String matchUrl = null;
            String matchUsername = null;
            String matchPassword = null;
            int fieldCount = fields.length();
            for (int j = 0; j < fieldCount; j++) {
                JSONObject f = fields.optJSONObject(j);
                if (f == null) continue;
                String v = f.optString("value");
                String type = f.optString("type");
                if (type == null) continue;

                if ("url".equals(type) && matchUrl == null) matchUrl = extractHost(v);
                else if ("username".equals(type) && matchUsername == null) matchUsername = v;
                else if ("email".equals(type) && matchUsername == null) matchUsername = v;
                else if ("password".equals(type) && matchPassword == null) matchPassword = v;
            }

            // An empty url value becomes "" through extractHost, which domainMatches never
            // accepts.
            boolean hostMatch = (host == null && matchUrl == null)
                    || (host != null && matchUrl != null && hostMatches(matchUrl, host, nativeApp));
            if (!hostMatch) continue;

            String mu = matchUsername != null ? matchUsername : "";
            String u = username != null ? username : "";
            if (mu.equals(u) && Objects.equals(matchPassword, password)) return true;
        }
        return false;
    }

    public static String extractHost(String url) {
        String clean = StringUtils.trim(url).toString().toLowerCase(Locale.ROOT);
        if (clean.length() == 0) return clean;
        // Si c'est une URL avec protocole, extraire le host avec URL
        if (clean.startsWith("http://") || clean.startsWith("https://")) {
            // If the URL cannot be parsed, the trimmed and lowercased string is returned without
            // passing through normalizeHost.
            try {
                String host = new URL(clean).getHost();
                clean = StringUtils.normalizeHost(host);
            } catch (Exception ignored) {}
            return clean;
        }
        // Inputs without a scheme, such as package names or bare domains, are passed whole to
        // normalizeHost.
        return StringUtils.normalizeHost(clean);
    }

    /**
     * Prepares an unconnected request: the token is sent both as a bearer Authorization header and
     * as X-Api-Token. The 8-second connect and read timeouts make a slow server raise an
     * IOException, which the callers treat as a failure. The caller triggers the request through
     * getResponseCode or getOutputStream.
     */
    public static HttpURLConnection openApiConnection(String apiBaseUrl, String path, String bearerToken, String method) throws IOException {
        URL url = new URL(apiBaseUrl + path);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer " + bearerToken);
        http.setRequestProperty("X-Api-Token", bearerToken);
        http.setRequestProperty("Accept", "application/json");
        http.setConnectTimeout(8000);
        http.setReadTimeout(8000);
        return http;
    }

    /**
     * On API 28 and later the package comes from the activity component; otherwise it is left null
     * and collectFields fills it from the first view that has an idPackage. All windows are walked
     * in order, so fields in earlier windows take the first-found slots.
     */
    public static FormData parseStructure(AssistStructure structure) {
        FormData data = new FormData();

        // Récupérer le package via ActivityComponent (API 28+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ComponentName comp = structure.getActivityComponent();
                data.packageName = comp != null ? comp.getPackageName() : null;
            } catch (Throwable ignored) {}
        }

        int windowCount = structure.getWindowNodeCount();
        for (int i = 0; i < windowCount; i++) {
            AssistStructure.WindowNode window = structure.getWindowNodeAt(i);
            AssistStructure.ViewNode root = window.getRootViewNode();
            collectFields(root, data);
        }
        return data;
    }

    /**
     * Crée un item via POST /api/app/items/create
     */
    public static void createItem(String apiBaseUrl, String bearerToken,String title, String url, String username, String password) throws IOException, JSONException {
        JSONArray fields = new JSONArray();

        if (url != null && url.length() != 0) {
            fields.put(new JSONObject().put("type", "url").put("value", url));
        }
        if (username != null && username.length() != 0) {
            // Utiliser "email" si c'est une adresse email, sinon "username"
            String pseudoType = StringUtils.contains(username, "@") ? "email" : "username";
            fields.put(new JSONObject().put("type", pseudoType).put("value", username));
        }
        fields.put(new JSONObject().put("type", "password").put("value", password));

        // The category is "forum" whenever url contains a dot, which includes package names such
        // as "com.app"; otherwise it is "other".
        JSONObject body = new JSONObject()
                .put("title", title)
                .put("category", (url != null && StringUtils.contains(url, ".")) ? "forum" : "other")
                .put("fields", fields)
                .put("folder", 0);

        HttpURLConnection conn = openApiConnection(apiBaseUrl, "/api/app/items/create", bearerToken, "POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        OutputStream os = conn.getOutputStream();
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        os.write(bytes);
        os.flush();
        os.close();

        // Reading the status is what sends the request and waits for it; the status code itself is
        // discarded.
        conn.getResponseCode(); // force la requête
        conn.disconnect();
    }

    /**
     * Walks the view tree depth-first and fills data as it goes, so the first node that provides a
     * web domain, a package, a password field or a username field wins. A field detected as a
     * password is never used as the username, even when it also has a username hint.
     */
    public static void collectFields(AssistStructure.ViewNode node, FormData data) {
        if (data.webDomain == null) {
            String webDomain = node.getWebDomain();
            // The web domain is reduced to a host, so it can be compared directly with the hosts
            // built from vault urls.
            if (webDomain != null && webDomain.length() > 0)
                data.webDomain = extractHost(webDomain);
        }
        if (data.packageName == null) {
            String idPkg = node.getIdPackage();
            if (idPkg != null && idPkg.length() > 0)
                data.packageName = idPkg;
        }
        AutofillId id = node.getAutofillId();
        if (id != null) {
            boolean isPassword = false;
            boolean isUsername = false;

            // Via autofillHints
            String[] hints = node.getAutofillHints();
            // Hints are matched by substring, so a hint such as "emailAddress" lowercases to
            // "emailaddress" and marks a username field.
            if (hints != null) {
                for (String hint : hints) {
                    String lower = hint.toLowerCase(Locale.ROOT);
                    if (StringUtils.contains(lower, "password")) isPassword = true;
                    if (StringUtils.contains(lower, "username") || StringUtils.contains(lower, "email")) isUsername = true;
                }
            }

            // Via inputType (fallback)
            int inputType = node.getInputType();
            // The masks split the input type. For example, TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_PASSWORD (0x81) gives class 0x01 and variation 0x80.
            int typeVariation = inputType & InputType.TYPE_MASK_VARIATION;
            int typeClass = inputType & InputType.TYPE_MASK_CLASS;
            boolean isPasswordInput = (typeClass == InputType.TYPE_CLASS_TEXT &&
                    (typeVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                            || typeVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                            || typeVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
            // The email check tests the variation alone, without requiring the text class.
            boolean isUsernameInput = typeVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || typeVariation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
            if (isPasswordInput) isPassword = true;
            if (isUsernameInput) isUsername = true;

            AutofillValue value = node.getAutofillValue();
            String textVal = null;
            // The text comes from the autofill value when it is text, and otherwise from the
            // node's displayed text; save requests read the typed credentials from here.
            if (value != null && value.isText()) {
                CharSequence cs = value.getTextValue();
                if (cs != null) textVal = cs.toString();
            } else {
                CharSequence cs = node.getText();
                if (cs != null) textVal = cs.toString();
            }

            if (isPassword && data.passwordId == null) {
                data.passwordId = id;
                if (textVal != null) data.passwordText = textVal;
            } else if (isUsername && data.usernameId == null) {
                data.usernameId = id;
                if (textVal != null) data.usernameText = textVal;
            } else if (!isPassword && data.usernameId == null && typeClass == InputType.TYPE_CLASS_TEXT && data.passwordId == null) {
                data.usernameId = id;
                if (textVal != null) data.usernameText = textVal;
            }
        }

        // Recursion depth follows the depth of the view tree, and children are visited in order.
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            collectFields(node.getChildAt(i), data);
        }
    }
}
