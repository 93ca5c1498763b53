/*
 * Checks two kinds of ES256-signed compact tokens (base64url header, payload and signature joined
 * by dots): update manifests and device-bound licenses. Each public method decodes the header and
 * checks its alg and typ. It then looks up the kid in a caller-supplied map of JWK public keys,
 * rebuilds the P-256 key and verifies the signature. Only after that does it parse and validate
 * the claims. The helpers give strict base64url decoding, exact whole-number claims and the
 * raw-to-DER signature conversion. Nothing is kept between calls.
 */
package com.dorledor.dronebook.licensing;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

public final class LicenseVerifier {
  private static byte[] bytes(String value) throws Exception {
    // The pattern rejects empty input, '=' padding and the standard alphabet's '+' and '/', so
    // only unpadded base64url reaches the decoder.
    if (value == null || !value.matches("[A-Za-z0-9_-]+")) throw new Exception("Bad encoding");
    return Base64.getUrlDecoder().decode(value);
  }

  private static long integer(JSONObject claims, String name) throws Exception {
    Object value = claims.get(name);
    if (!(value instanceof Number)) throw new Exception("Invalid claim");
    double number = ((Number) value).doubleValue();
    // Accepts only whole numbers from 0 to 2^53-1, the range a double holds exactly. For example,
    // 1.5 fails the floor test and -1 fails the sign test.
    if (Double.isNaN(number) || Double.isInfinite(number) || number < 0 || number > 9007199254740991D || number != Math.floor(number)) {
      throw new Exception("Invalid claim");
    }
    return ((Number) value).longValue();
  }

  /**
   * Turns the 64-byte r||s signature into the DER SEQUENCE of two INTEGERs that the JCA
   * SHA256withECDSA verifier expects.
   */
  private static byte[] der(byte[] signature) throws Exception {
    if (signature.length != 64) throw new Exception("Bad signature");
    // The signed toByteArray drops leading zero bytes and prepends 0x00 when the top bit is set.
    // Each INTEGER is therefore 1 to 33 bytes: an r starting 0x80 becomes 33 bytes beginning 0x00.
    byte[] r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)).toByteArray();
    byte[] s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)).toByteArray();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x30);
    // The 4 counts the two tag bytes and two length bytes. The total is at most 70, so a single
    // short-form length byte is enough.
    out.write(r.length + s.length + 4);
    out.write(0x02);
    out.write(r.length);
    out.write(r);
    out.write(0x02);
    out.write(s.length);
    out.write(s);
    return out.toByteArray();
  }

  public static JSONObject verifyUpdate(String token, JSONObject keys, String assetBaseUrl) throws Exception {
    if (token == null || token.length() > 16384) throw new Exception("Bad update");
    // A limit of -1 keeps trailing empty parts. "a.b." then yields three parts, and bytes()
    // rejects the empty signature instead of the part count silently changing.
    String[] parts = token.split("\\.", -1);
    if (parts.length != 3) throw new Exception("Bad update");
    JSONObject header = new JSONObject(new String(bytes(parts[0]), StandardCharsets.UTF_8));
    if (!"ES256".equals(header.optString("alg")) || !"DBUPDATE".equals(header.optString("typ"))) {
      throw new Exception("Bad update algorithm");
    }
    // getJSONObject throws when the header has no kid or the map has no entry for it.
    JSONObject jwk = keys.getJSONObject(header.getString("kid"));
    // An entry holding "d" carries private key material and is refused.
    if (!"EC".equals(jwk.optString("kty")) || !"P-256".equals(jwk.optString("crv")) || jwk.has("d")) {
      throw new Exception("Bad update key");
    }
    byte[] x = bytes(jwk.getString("x"));
    byte[] y = bytes(jwk.getString("y"));
    // P-256 coordinates are exactly 32 bytes each.
    if (x.length != 32 || y.length != 32) throw new Exception("Bad key size");
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
    parameters.init(new ECGenParameterSpec("secp256r1"));
    PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
      new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), parameters.getParameterSpec(ECParameterSpec.class))
    );
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initVerify(publicKey);
    // The signed input is the encoded header and payload text as received, not re-serialised JSON.
    signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
    if (!signature.verify(der(bytes(parts[2])))) throw new Exception("Update signature failed");
    // Claims are parsed only after the signature has passed.
    JSONObject claims = new JSONObject(new String(bytes(parts[1]), StandardCharsets.UTF_8));
    // Size must be an integer from 1024 up to 45 MiB (47,185,920 bytes). The url must equal
    // assetBaseUrl + "/downloads/" + releaseId + ".apk" exactly.
    if (integer(claims, "v") != 1 ||
        !"dronebook-updates-v1".equals(claims.optString("iss")) ||
        !"com.example.dronebook".equals(claims.optString("aud")) ||
        !claims.optString("releaseId").matches("[a-f0-9-]{36}") ||
        !claims.optString("sha256").matches("[a-f0-9]{64}") ||
        !claims.optString("versionName").matches("[A-Za-z0-9._-]{1,40}") ||
        claims.optString("notes").length() > 3000 ||
        integer(claims, "versionCode") < 1 ||
        integer(claims, "size") < 1024 ||
        claims.optLong("size") > 45L * 1024L * 1024L ||
        !claims.optString("url").equals(assetBaseUrl + "/downloads/" + claims.getString("releaseId") + ".apk")) {
      throw new Exception("Bad update details");
    }
    // publishedAt is only required to be a valid whole number; its value is not used here.
    integer(claims, "publishedAt");
    return claims;
  }

  public static JSONObject verify(String token, JSONObject keys, String tokenSubject, String fingerprint) throws Exception {
    // The fingerprint must be 64 lowercase hex characters, and it is compared as-is with the
    // device claim.
    if (token == null || token.length() > 8192 || tokenSubject == null || !tokenSubject.matches("[A-Za-z0-9_-]{1,128}") ||
      fingerprint == null || !fingerprint.matches("[a-f0-9]{64}")) {
      throw new Exception("Bad license");
    }
    String[] parts = token.split("\\.", -1);
    if (parts.length != 3) throw new Exception("Bad license");
    JSONObject header = new JSONObject(new String(bytes(parts[0]), StandardCharsets.UTF_8));
    if (!"ES256".equals(header.optString("alg")) || !"DBLICENSE".equals(header.optString("typ"))) {
      throw new Exception("Bad algorithm");
    }
    JSONObject jwk = keys.getJSONObject(header.getString("kid"));
    if (!"EC".equals(jwk.optString("kty")) || !"P-256".equals(jwk.optString("crv")) || jwk.has("d")) {
      throw new Exception("Bad pinned key");
    }
    byte[] x = bytes(jwk.getString("x"));
    byte[] y = bytes(jwk.getString("y"));
    if (x.length != 32 || y.length != 32) throw new Exception("Bad key size");
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
    parameters.init(new ECGenParameterSpec("secp256r1"));
    PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
      new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), parameters.getParameterSpec(ECParameterSpec.class))
    );
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initVerify(publicKey);
    signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
    if (!signature.verify(der(bytes(parts[2])))) throw new Exception("Invalid license signature");
    JSONObject claims = new JSONObject(new String(bytes(parts[1]), StandardCharsets.UTF_8));
    // The claims must name this subject and device, plus one of the two known plans.
    if (integer(claims, "v") != 1 ||
        !"dronebook-license-v1".equals(claims.optString("iss")) ||
        !"com.example.dronebook".equals(claims.optString("aud")) ||
        !tokenSubject.equals(claims.optString("sub")) ||
        !fingerprint.equals(claims.optString("device")) ||
        (!"free".equals(claims.optString("plan")) && !"paid".equals(claims.optString("plan")))) {
      throw new Exception("Wrong license binding");
    }
    long issuedAt = integer(claims, "iat");
    long notBefore = integer(claims, "nbf");
    long termEnd = integer(claims, "termEnd");
    long refreshBy = integer(claims, "refreshBy");
    long accessUntil = integer(claims, "accessUntil");
    // These checks keep the time claims consistent with each other. With iat=1000, nbf must lie in
    // 940..1000. accessUntil may be at most termEnd and at most iat+3,196,800 (37 days). refreshBy
    // must lie between min(iat, termEnd) and accessUntil, and at most iat+2,592,000 (30 days).
    if (integer(claims, "sequence") < 1 || notBefore > issuedAt || notBefore < issuedAt - 60 ||
        refreshBy < Math.min(issuedAt, termEnd) || refreshBy > accessUntil || accessUntil > termEnd ||
        accessUntil > issuedAt + 37L * 24L * 60L * 60L || refreshBy > issuedAt + 30L * 24L * 60L * 60L) {
      throw new Exception("Bad license term");
    }
    return claims;
  }
}
