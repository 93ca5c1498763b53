package com.dorledor.dronebook.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;

import com.dorledor.dronebook.UpdateManager;

import org.json.JSONObject;

/**
 * Keeps the license token that the server issued for this user and device. Nothing is trusted
 * unless the token verifies against the pinned keys of assets/license-config.json.
 */
public final class LicenseStore {
  private final Context context;
  private final JSONObject config;

  public LicenseStore(Context context) throws Exception {
    this.context = context;
    try (InputStream in = context.getAssets().open("license-config.json")) { config = new JSONObject(UpdateManager.read(in, 20000)); }
    config.getJSONObject("publicKeys");
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences("dronebook-license", Context.MODE_PRIVATE);
  }

  public String userId() { return prefs().getString("userId", ""); }

  public String origin() throws Exception { return config.getString("serverOrigin"); }

  public String clientId() { return config.optString("clientId"); }

  /** The stored token's claims, or an exception when it is missing or fails verification. */
  private JSONObject claims() throws Exception {
    return LicenseVerifier.verify(prefs().getString("token", ""), config.getJSONObject("publicKeys"),
        userId(), DeviceLicenseClient.fingerprint(context));
  }

  public boolean canWrite() { return status().optBoolean("canWrite"); }

  /**
   * reason is registration_required, a revocation reason, suspended, verification_required (no
   * valid token, or access ended before the term), expired (term ended) or active.
   */
  public JSONObject status() {
    JSONObject status = new JSONObject();
    try {
      status.put("userId", userId()).put("canWrite", false);
      if (userId().isEmpty()) return status.put("reason", "registration_required");
      if (prefs().getBoolean("revoked", false)) return status.put("reason", prefs().getString("revokeReason", "revoked"));
      if (prefs().getBoolean("suspended", false)) return status.put("reason", "suspended");
      JSONObject claims;
      try { claims = claims(); } catch (Exception invalid) { return status.put("reason", "verification_required"); }
      long now = System.currentTimeMillis() / 1000L;
      status.put("plan", claims.getString("plan")).put("termEnd", claims.getLong("termEnd"))
          .put("accessUntil", claims.getLong("accessUntil")).put("refreshBy", claims.getLong("refreshBy"))
          .put("issuedAt", claims.getLong("iat"));
      if (now < claims.getLong("nbf") || now >= claims.getLong("accessUntil"))
        return status.put("reason", now >= claims.getLong("termEnd") ? "expired" : "verification_required");
      return status.put("reason", "active").put("canWrite", true);
    } catch (Exception error) {
      return status;
    }
  }

  /**
   * Stores a register or refresh answer only when its token verifies for its user and this
   * device; a new valid token lifts an earlier suspension or revocation.
   */
  public void accept(JSONObject response) throws Exception {
    String userId = response.getString("userId");
    String token = response.getString("token");
    LicenseVerifier.verify(token, config.getJSONObject("publicKeys"), userId, DeviceLicenseClient.fingerprint(context));
    if (!prefs().edit().putString("userId", userId).putString("token", token).remove("suspended")
        .remove("revoked").remove("revokeReason").commit()) throw new IOException("License could not be saved");
  }

  public void suspend() throws Exception {
    if (!prefs().edit().putBoolean("suspended", true).commit()) throw new IOException();
  }

  public void revoke(String reason) throws Exception {
    if (!prefs().edit().putBoolean("revoked", true).putString("revokeReason", reason).commit()) throw new IOException();
  }
}
