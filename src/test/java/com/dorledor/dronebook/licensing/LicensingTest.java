/*
 * Checks LicenseStore and DeviceLicenseClient under Robolectric. The store keeps a token only if
 * it verifies, and reports why writes are refused. The client binds to a hashed device identity
 * and passes on the refusal codes the server returns. The second test starts the AdminServer stub
 * and sets ANDROID_ID through Settings.Secure, which is how it drives the fingerprint and device
 * code.
 */
package com.dorledor.dronebook.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import com.dorledor.dronebook.stubs.AdminServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Licence rules: the store trusts only tokens signed by the pinned key; refusals carry the server's code. */
@RunWith(RobolectricTestRunner.class)
public class LicensingTest {
  /**
   * One application context is shared by the store, the client and the settings writes.
   */
  final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void storeRefusesUnverifiedTokensAndReportsWhy() throws Exception {
    LicenseStore store = new LicenseStore(context);
    // A new store with nothing saved reports registration_required and points at the local server
    // origin.
    assertEquals("registration_required", store.status().getString("reason"));
    assertEquals("http://127.0.0.1:8787", store.origin());
    // A token with a valid shape whose signature can't verify against the pinned key.
    String forged = "eyJhbGciOiJFUzI1NiIsInR5cCI6IkRCTElDRU5TRSIsImtpZCI6ImRyb25lYm9vay0yMDI2In0.e30."
        + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    // accept throws and stores nothing, so userId stays empty.
    try { store.accept(new JSONObject().put("userId", "user-1").put("token", forged)); fail(); }
    catch (Exception refused) { assertEquals("", store.userId()); }
    // A user id with a token that fails verification can't write, however it got there.
    context.getSharedPreferences("dronebook-license", 0).edit().putString("userId", "user-1").putString("token", forged).commit();
    assertEquals("verification_required", store.status().getString("reason"));
    // suspend and revoke replace the reason; revoke uses the code it is given, and writing stays
    // refused.
    store.suspend();
    assertEquals("suspended", store.status().getString("reason"));
    store.revoke("device_verification_required");
    assertEquals("device_verification_required", store.status().getString("reason"));
    assertFalse(store.canWrite());
  }

  @Test
  public void clientBindsToAHashedDeviceAndSurfacesRefusalCodes() throws Exception {
    AdminServer.start(AdminServer.PORT);
    // A fixed ANDROID_ID gives the fingerprint and device code a known source.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    DeviceLicenseClient client = new DeviceLicenseClient(context, new LicenseStore(context).origin());
    // The fingerprint is 64 lowercase hex digits; the device code is 16 uppercase hex digits in
    // four groups of four and does not contain the raw ID.
    assertTrue(DeviceLicenseClient.fingerprint(context).matches("[a-f0-9]{64}"));
    assertTrue(client.deviceCode().matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));
    assertFalse(client.deviceCode().replace("-", "").toLowerCase().contains("a1b2c3d4"));
    // The stub refuses the challenge, and the client throws with the server's code as the message.
    try { client.challenge("register"); fail(); }
    catch (Exception refused) { assertEquals("license_server_refused", refused.getMessage()); }
    // A base URL with an unknown path yields not_found.
    try { new DeviceLicenseClient(context, "http://127.0.0.1:8787/missing").refresh("user-1"); fail(); }
    catch (Exception refused) { assertEquals("not_found", refused.getMessage()); }
    // With an empty ANDROID_ID, no device code can be formed and the client throws
    // device_identity_unavailable.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
    try { client.deviceCode(); fail(); }
    catch (Exception missing) { assertEquals("device_identity_unavailable", missing.getMessage()); }
  }
}
