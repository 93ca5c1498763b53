/*
 * STAND-IN for Google's authorization service (Google Play services), a sign-in host that is not
 * rebuilt here. This Robolectric shadow of Identity hands out an AuthorizationClient that grants
 * what is asked at once, without consent UI: its access token "standin:<email>" names the account
 * (the request's account, else the system property dronebook.account, else owner@example.com),
 * which the Drive stand-in accepts. clearToken succeeds. Sign-in (getSignInClient) is not stood in.
 */
package com.dorledor.dronebook.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Identity.class)
public class ShadowIdentity {
  static final AuthorizationClient CLIENT = new AuthorizationClient() {
    @Override public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
      String account = request.getAccount() != null ? request.getAccount().name : System.getProperty("dronebook.account", "owner@example.com");
      List<String> scopes = new ArrayList<>();
      for (Scope scope : request.getRequestedScopes()) scopes.add(scope.getScopeUri());
      return Tasks.forResult(new AuthorizationResult(null, "standin:" + account, null, scopes, null, null));
    }
    @Override public AuthorizationResult getAuthorizationResultFromIntent(Intent intent) {
      return new AuthorizationResult(null, "standin:" + System.getProperty("dronebook.account", "owner@example.com"), null, new ArrayList<>(), null, null);
    }
    @Override public Task<Void> revokeAccess(RevokeAccessRequest request) { return Tasks.forResult(null); }
    @Override public Task<Void> clearToken(ClearTokenRequest request) { return Tasks.forResult(null); }
    @Override public ApiKey<com.google.android.gms.auth.api.identity.zba> getApiKey() { return null; }
  };

  @Implementation
  protected static AuthorizationClient getAuthorizationClient(Activity activity) { return CLIENT; }

  @Implementation
  protected static AuthorizationClient getAuthorizationClient(Context context) { return CLIENT; }
}
