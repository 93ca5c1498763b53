/*
 * Sends the app's license and health requests to a server as JSON POSTs and turns each reply into
 * a JSONObject or an exception. Every public call builds a small body and passes it to post, which
 * adds the device fingerprint so that each request is tied to one package on one device. The
 * fingerprint is a SHA-256 of the package name and the Android ID, and deviceCode shows a short
 * form of it to the user. register and requestReactivation also send the mobile number saved in
 * the dronebook-contact preferences. A refusal from the server becomes an IOException carrying its
 * error code, or one of the two nested exception types.
 */
package com.dorledor.dronebook.licensing;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import com.dorledor.dronebook.UpdateManager;

import org.json.JSONObject;

/** JSON calls to the Admin license server, bound to this device's hashed fingerprint. */
public final class DeviceLicenseClient {
  /**
   * Thrown by post when the server's error code is license_suspended, with that code as the
   * message.
   */
  public static final class LicenseSuspendedException extends Exception {
    LicenseSuspendedException(String code) { super(code); }
  }

  /**
   * Thrown by post when the server's error code is license_revoked, with that code as the message.
   */
  public static final class LicenseRevokedException extends Exception {
    LicenseRevokedException(String code) { super(code); }
  }

  private final Context context;
  /**
   * post joins this value directly with a path that begins with a slash, such as
   * /api/mobile/health.
   */
  private final String origin;

  public DeviceLicenseClient(Context context, String origin) {
    this.context = context;
    this.origin = origin;
  }

  /**
   * SHA-256 of the package name and Android ID as 64 lowercase hex characters, the form that
   * LicenseVerifier.verify binds a license to. The raw Android ID never leaves the phone.
   */
  static String fingerprint(Context context) throws Exception {
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // post computes the fingerprint before it opens a connection, so without an Android ID every
    // request fails here and no network call is made.
    if (androidId == null || androidId.isEmpty()) throw new Exception("device_identity_unavailable");
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(
        ("dronebook-device-v1:" + context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    // b & 255 maps the signed byte into 0..255, so %02x always writes two digits: a byte of -1
    // becomes ff, not ffffffff. The 32 digest bytes give 64 characters.
    for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b & 255));
    return hex.toString();
  }

  /** The first 16 hex characters of the fingerprint in groups of four, e.g. 1A2B-3C4D-5E6F-7A8B. */
  public String deviceCode() throws Exception {
    // Uses only 64 of the fingerprint's 256 bits, so this is a display code and not the full value
    // that post sends.
    String code = fingerprint(context).substring(0, 16).toUpperCase(Locale.US);
    return code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8, 12) + "-" + code.substring(12);
  }

  private String mobile() {
    // Mode 0 is MODE_PRIVATE. If no number was saved, an empty string is sent as the mobile field.
    return context.getSharedPreferences("dronebook-contact", 0).getString("profileMobile", "");
  }

  public JSONObject challenge(String purpose) throws Exception {
    return post("/api/mobile/license/challenge", new JSONObject().put("purpose", purpose));
  }

  public JSONObject register(String idToken, String nonce) throws Exception {
    return post("/api/mobile/license/register", new JSONObject().put("idToken", idToken).put("nonce", nonce).put("mobile", mobile()));
  }

  public JSONObject requestReactivation(String idToken, String nonce, String paymentNote) throws Exception {
    return post("/api/mobile/license/reactivation", new JSONObject().put("idToken", idToken).put("nonce", nonce)
        .put("mobile", mobile()).put("deviceCode", deviceCode()).put("paymentNote", paymentNote));
  }

  public JSONObject refresh(String userId) throws Exception {
    return post("/api/mobile/license/refresh", new JSONObject().put("userId", userId));
  }

  public JSONObject contact(String userId, String mobile) throws Exception {
    return post("/api/mobile/license/contact", new JSONObject().put("userId", userId).put("mobile", mobile));
  }

  public JSONObject reportHealthRaw(String userId, String payload, boolean report) throws Exception {
    return post("/api/mobile/health", new JSONObject().put("userId", userId).put("payload", payload).put("report", report));
  }

  public JSONObject reportHealth(String userId, JSONObject payload, boolean report) throws Exception {
    return reportHealthRaw(userId, payload.toString(), report);
  }

  /**
   * Every call carries the device fingerprint. A refusal throws with the server's error code as
   * the message; license_suspended and license_revoked get their own exception types.
   */
  private JSONObject post(String path, JSONObject body) throws Exception {
    // The device field is put into the caller's own body object and replaces any device key
    // already in it.
    byte[] bytes = body.put("device", fingerprint(context)).toString().getBytes(StandardCharsets.UTF_8);
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    // Redirects are not followed, so a 3xx reply goes down the error path as http_3xx unless its
    // body carries an error field.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    // Sends the exact byte count as the Content-Length, so the body is neither buffered nor
    // chunked.
    connection.setFixedLengthStreamingMode(bytes.length);
    try {
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int status = connection.getResponseCode();
      // getErrorStream can return null, for example when the reply has no body, and the next line
      // then treats the text as empty.
      InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
      String text = stream == null ? "" : UpdateManager.read(stream, 65536);
      // If a 2xx body is not a JSON object, a JSONException is thrown here.
      if (status >= 200 && status < 300) return new JSONObject(text);
      String code = "http_" + status;
      // A body that can't be parsed, or that has no error key, keeps the default: a 502 that
      // returns an HTML page gives http_502.
      try { code = new JSONObject(text).optString("error", code); } catch (Exception ignored) { }
      if ("license_suspended".equals(code)) throw new LicenseSuspendedException(code);
      if ("license_revoked".equals(code)) throw new LicenseRevokedException(code);
      throw new IOException(code);
    } finally { connection.disconnect(); }
  }
}
