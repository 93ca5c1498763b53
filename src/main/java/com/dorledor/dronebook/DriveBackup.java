/*
 * Backs up app data to Google Drive through the Drive REST API, using Google Identity
 * authorization for the access token. Authorization flows through authorize and token, and accept
 * records the Drive account email after consent. Every HTTP call goes through request; json wraps
 * it for JSON bodies, and upload, setTrashed and download are built on those two. One private
 * preferences file holds the shared state: account, uploadEnabled, revision, hash, id, name, time,
 * error and retentionWarning. status reads that state back for the UI. upload does nothing until
 * an account is stored and uploads are enabled.
 */
package com.dorledor.dronebook;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriveBackup {
    /**
     * This is the only scope authorize asks for, and it is used by every Drive call in this class.
     */
    static final String SCOPE = "https://www.googleapis.com/auth/drive.file";

    /** Private preferences holding the connected account and last upload state. */
    static SharedPreferences prefs(Context context) {
        // Mode 0 is MODE_PRIVATE. Every method here uses this one file name, so renaming it loses
        // the stored account and upload state.
        return context.getSharedPreferences("dronebook-drive-api", 0);
    }

    static boolean connected(Context context) {
        // Being connected means only that accept stored an account email. It says nothing about
        // whether a token can still be obtained.
        return !prefs(context).getString("account", "").isEmpty();
    }

    /** Requests Drive authorization, reusing the stored account when there is one. */
    static AuthorizationResult authorize(Context context) throws Exception {
        AuthorizationRequest.Builder request =
                AuthorizationRequest.builder()
                        .setRequestedScopes(Collections.singletonList(new Scope(SCOPE)));
        String account = prefs(context).getString("account", "");
        // Pinning the stored account keeps silent re-authorization on the same Google account.
        // With no stored account, the request names none.
        if (!account.isEmpty()) request.setAccount(new Account(account, "com.google"));
        // Tasks.await blocks the calling thread for up to 45 seconds and throws on timeout, so
        // callers run this on background threads.
        return Tasks.await(Identity.getAuthorizationClient(context)
                .authorize(request.build()), 45, TimeUnit.SECONDS);
    }

    /** Gets a fresh token silently; callers must start consent UI only when required. */
    static String token(Context context) throws Exception {
        AuthorizationResult result = authorize(context);
        // A pending resolution means consent UI is needed. It and a missing token both surface as
        // the message "reconnect", which upload recognizes and records.
        if (result.hasResolution() || result.getAccessToken() == null) throw new IOException("reconnect");
        return result.getAccessToken();
    }

    /** Persists account identity and pauses auto-upload until the user enables a changed account. */
    static void accept(Context context, AuthorizationResult result)
            throws Exception {
        // An unresolved result carries no usable token, so the same check as in token applies
        // before Drive is queried.
        if (result.hasResolution() || result.getAccessToken() == null) throw new IOException("reconnect");
        // The stored identity comes from Drive's about endpoint rather than from the authorization
        // result, so it is the email of the account that actually holds the token.
        JSONObject about = json("GET",
                "https://www.googleapis.com/drive/v3/about?fields=user(emailAddress)",
                result.getAccessToken(), null);
        String account = about.getJSONObject("user").getString("emailAddress");
        if (account.isEmpty()) throw new IOException("account");
        // If the same email reconnects, uploadEnabled keeps its earlier value. A different email
        // forces it to false, so nothing goes to the new account until the user enables it.
        boolean same = account.equals(prefs(context).getString("account", ""));
        // Setting revision to -1 and error to "pending" makes upload's skip check fail, so the
        // first enabled upload always sends a file. commit writes synchronously before returning.
        prefs(context).edit().putBoolean("uploadEnabled",
                        same && prefs(context).getBoolean("uploadEnabled", false))
                .putString("account", account).putLong("revision", -1).putLong("time", 0)
                .putString("error", "pending").commit();
    }

    /** Performs one bounded Google API request with a bearer token. */
    static byte[] request(String method, String address, String token, byte[] body,
                          String content) throws Exception {
        if (!address.startsWith("https://www.googleapis.com/")) throw new IOException("destination");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", content);
                // Fixed-length streaming sends a Content-Length without buffering the whole body
                // again. The byte count written must equal body.length.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            // getResponseCode sends the request and reads the status. Non-2xx statuses become the
            // short codes that upload's error filter keeps.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // For example, 401 becomes reconnect, 403 becomes access_or_quota, 429 becomes
                // rate_limit and 500 becomes http_500.
                throw new IOException(status == 401 ? "reconnect" : status == 403 ? "access_or_quota"
                        : status == 429 ? "rate_limit" : "http_" + status);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int read;
                while ((read = input.read(data)) != -1) {
                    // Responses are capped at 32 MiB.
                    if (buffer.size() + read > 33554432) throw new IOException("too_large");
                    buffer.write(data, 0, read);
                }
                return buffer.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /** Calls a Drive API that returns JSON. */
    static JSONObject json(String method, String address, String token, JSONObject body) throws Exception {
        // The JSON content type is always passed, but request only sets it when a body exists. A
        // null body makes a request with no payload.
        byte[] response = request(method, address, token,
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json; charset=UTF-8");
        // An empty 2xx response yields an empty object instead of a JSON parse exception.
        return response.length == 0 ? new JSONObject() : new JSONObject(
                new String(response, StandardCharsets.UTF_8));
    }

    /**
     * Form-encodes a value with UTF-8 (a space becomes "+"). It is used for query parameters and
     * for file ids placed in paths.
     */
    static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }

    /** Computes a lowercase hex MD5 checksum for before/after Drive verification. */
    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // item & 255 maps the signed byte to 0–255 before formatting. For example, byte -1 becomes
        // 255 and prints as "ff".
        for (byte item : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format(Locale.US, "%02x", item & 255));
        }
        // The result is 32 lowercase hex digits. Callers compare it case-insensitively with
        // Drive's md5Checksum.
        return hex.toString();
    }

    /** Finds this app's non-trashed backups across every page. */
    static JSONArray files(String token) throws Exception { return files(token, false); }

    /** Lists active backups by default, or also trashed ones when requested. */
    static JSONArray files(String token, boolean includeTrashed) throws Exception {
        // Drive pages its results. The loop follows nextPageToken until a response has none and
        // collects every page into one array, newest first by createdTime.
        JSONArray all = new JSONArray();
        String page = "";
        do {
            // Backups are recognized only by the dronebookBackup=v1 app property that upload sets,
            // not by file name. The trashed clause is dropped when trashed files are wanted too.
            String query = (includeTrashed ? "" : "trashed = false and ")
                    + "appProperties has { key='dronebookBackup' and value='v1' }";
            JSONObject result = json("GET",
                    "https://www.googleapis.com/drive/v3/files?q=" + enc(query)
                    + "&pageSize=1000&fields=nextPageToken,files(id,name,size,md5Checksum,createdTime,trashed,appProperties)"
                    + "&orderBy=createdTime%20desc"
                    + (page.isEmpty() ? "" : "&pageToken=" + enc(page)), token, null);
            JSONArray items = result.getJSONArray("files");
            for (int i = 0; i < items.length(); i++) all.put(items.getJSONObject(i));
            // optString returns an empty string when nextPageToken is absent, and that ends the
            // loop.
            page = result.optString("nextPageToken");
        } while (!page.isEmpty());
        return all;
    }

    /** The backup file name, on Drive and in the chosen local folder. */
    static String name(long now, long revision) {
        // The stamp uses the device's default time zone. For example, 14:05:09 with revision 7
        // gives MyExposing_yyyy-MM-dd_14-05-09_r7.json, with the date filled in.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(now));
        return "MyExposing_" + stamp + "_r" + revision + ".json";
    }

    /** Uploads a new backup file when upload is enabled; returns true when an error was recorded. */
    static boolean upload(Context context, byte[] bytes, long revision, long now) {
        // Not being connected or having uploads paused returns false without recording anything,
        // so callers see no error in those states.
        if (!connected(context) || !prefs(context).getBoolean("uploadEnabled", false)) return false;
        SharedPreferences preferences = prefs(context);
        String account = preferences.getString("account", "");
        String token = "";
        try {
            String sha = md5(bytes);
            // The upload is skipped when the MD5 and revision match the last success and no error
            // is stored. Any stored error, including "pending", forces a new upload.
            if (sha.equals(preferences.getString("hash", ""))
                    && preferences.getLong("revision", -1) == revision
                    && preferences.getString("error", "").isEmpty()) return false;
            // token is assigned before any Drive call so that the catch block can clear it if
            // Drive later answers 401.
            token = token(context);
            String name = name(now, revision);
            // files() searches on these properties, and setTrashed and download check them. The
            // picker displays savedAt as the backup time.
            JSONObject props = new JSONObject().put("dronebookBackup", "v1").put("sha", sha)
                    .put("savedAt", Long.toString(now)).put("revision", Long.toString(revision));
            JSONObject metadata = new JSONObject().put("name", name)
                    .put("mimeType", "application/json").put("appProperties", props);
            // A random boundary keeps the delimiter from plausibly occurring inside the backup
            // bytes, which multipart/related needs to split the parts.
            String boundary = "dronebook" + UUID.randomUUID().toString().replace("-", "");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The first part is the metadata JSON and the second part is the raw backup. The
            // closing boundary below ends with two dashes.
            body.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                    + metadata + "\r\n--" + boundary + "\r\n"
                    + "Content-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(bytes);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            JSONObject uploaded = new JSONObject(new String(request("POST",
                    "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id",
                    token, body.toByteArray(), "multipart/related; boundary=" + boundary),
                    StandardCharsets.UTF_8));
            String id = uploaded.getString("id");
            // Re-reading the new file's size and md5Checksum from Drive turns a truncated or
            // altered upload into checksum_mismatch instead of a recorded success.
            JSONObject verified = json("GET", "https://www.googleapis.com/drive/v3/files/" + enc(id)
                    + "?fields=id,size,md5Checksum", token, null);
            if (verified.getLong("size") != bytes.length || !sha.equalsIgnoreCase(
                    verified.optString("md5Checksum"))) throw new IOException("checksum_mismatch");
            // If accept switched accounts while this upload ran, the state is left alone, so the
            // new account's fresh state is not overwritten.
            if (account.equals(preferences.getString("account", ""))) {
                // commit is synchronous, so revision, hash and an empty error are stored before
                // returning. The next call's skip check depends on them.
                preferences.edit().putLong("revision", revision).putString("hash", sha).putString("id", id)
                        .putString("name", name).putLong("time", System.currentTimeMillis())
                        .putString("error", "").commit();
                // Clear any retention warning after a successful upload.
                preferences.edit().remove("retentionWarning").apply();
            }
            return false;
        } catch (Exception error) {
            String message = error.getMessage();
            // A 401 means Drive rejected the token, so it is cleared from the authorization
            // client's cache. A failure while clearing is ignored so that the original error is
            // still recorded.
            if ("reconnect".equals(message) && !token.isEmpty()) {
                try { Tasks.await(Identity.getAuthorizationClient(context).clearToken(ClearTokenRequest.builder().setToken(token).build()),
                        15, TimeUnit.SECONDS); } catch (Exception ignored) {}
            }
            // An error from an account that was replaced mid-upload is dropped rather than shown
            // against the new account.
            if (!account.equals(preferences.getString("account", ""))) return false;
            // Only the known codes are stored. Anything else, such as too_large, destination, JSON
            // errors or a null message, becomes network_or_authorization.
            if (message == null || !message.matches("(reconnect|access_or_quota|rate_limit"
                    + "|checksum_mismatch|http_[0-9]+)")) message = "network_or_authorization";
            preferences.edit().putString("error", message).apply();
            // true tells the caller that a new error was recorded.
            return true;
        }
    }

    /** Moves one app-owned backup to or from Drive Trash after checking its marker. */
    static void setTrashed(Context context, String id, boolean trashed) throws Exception {
        // Because the marker is checked before the PATCH, only files carrying dronebookBackup=v1
        // are trashed or restored. A file with no appProperties makes getJSONObject throw.
        String token = token(context);
        JSONObject file = json("GET", "https://www.googleapis.com/drive/v3/files/" + enc(id)
                + "?fields=appProperties", token, null);
        if (!"v1".equals(file.getJSONObject("appProperties").optString("dronebookBackup")))
            throw new IOException("Invalid backup");
        // PATCH with trashed true or false moves the file into or out of Drive Trash. The returned
        // metadata is discarded.
        json("PATCH", "https://www.googleapis.com/drive/v3/files/" + enc(id), token,
                new JSONObject().put("trashed", trashed));
    }

    /** Downloads and verifies one backup; callers must preserve current records on failure. */
    static String download(Context context, String id) throws Exception {
        // Three checks must pass in order: the app-property marker, then size and MD5 against
        // Drive's metadata, then a root object with app "DroneBook", version 1 and a data key.
        String token = token(context);
        JSONObject meta = json("GET", "https://www.googleapis.com/drive/v3/files/" + enc(id)
                + "?fields=size,md5Checksum,appProperties", token, null);
        if (!"v1".equals(meta.getJSONObject("appProperties").optString("dronebookBackup")))
            throw new IOException("Invalid backup");
        // alt=media returns the file content, held in memory and limited by request's response
        // cap.
        byte[] bytes = request("GET", "https://www.googleapis.com/drive/v3/files/" + enc(id)
                + "?alt=media", token, null, null);
        if (bytes.length != meta.getLong("size") || !md5(bytes).equalsIgnoreCase(
                meta.optString("md5Checksum"))) throw new IOException("Checksum mismatch");
        String text = new String(bytes, StandardCharsets.UTF_8);
        JSONObject root = new JSONObject(text);
        if (!"DroneBook".equals(root.optString("app")) || root.optInt("version") != 1
                || !root.has("data")) throw new IOException("Invalid backup");
        return text;
    }

    /** Returns UI-safe connection state without exposing any OAuth token. */
    static JSONObject status(Context context) throws Exception {
        // Built from preferences and the local state file only, with no network call. paused is
        // true when an account is connected but uploads are disabled.
        SharedPreferences preferences = prefs(context);
        JSONObject result = new JSONObject()
                .put("account", preferences.getString("account", ""))
                .put("name", preferences.getString("name", ""))
                .put("error", preferences.getString("error", ""))
                .put("retentionWarning", preferences.getString("retentionWarning", ""))
                .put("time", preferences.getLong("time", 0))
                .put("paused", connected(context) && !preferences.getBoolean("uploadEnabled", false));
        // Report pending when the saved local state is newer than the last uploaded revision.
        File state = MainActivity.state(context);
        // "pending" is set only when no other error is stored, so a real error such as rate_limit
        // stays visible. getLong throws if the local state has no revision, and that exception
        // leaves status.
        if (connected(context) && state.exists() && new JSONObject(
                MainActivity.AutoBackup.read(state)).getLong("revision")
                != preferences.getLong("revision", -1)
                && result.optString("error").isEmpty()) result.put("error", "pending");
        return result;
    }
}
