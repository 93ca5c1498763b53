/*
 * STAND-IN for Google Drive's REST API v3, a server that can't be had here. A small working
 * replacement serving exactly what DriveBackup calls, over HTTPS on 127.0.0.1:443 with a
 * self-signed certificate for www.googleapis.com (target/drive-stub.p12, made by the build):
 * about, files list (q filter on trashed and the appProperties marker, paging), multipart upload
 * (metadata kept, size and md5Checksum computed), metadata GET by fields, PATCH trashed and
 * alt=media. DriveBackup's own https://www.googleapis.com/ addresses reach it through the run's
 * settings: stubs/hosts as jdk.net.hosts.file and a trust store holding that certificate (Host).
 * A bearer token "standin:<email>" from the authorization stand-in names the account; files are
 * kept in memory per account.
 */
package com.dorledor.dronebook.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a few calls of the Drive v3 REST API over HTTPS on loopback port 443, using the key pair
 * in the PKCS12 file. The part of the bearer token after "standin:" is taken as the account
 * without any check. Each account's files are held only in the in-memory list and map, so a new
 * JVM starts with none.
 */
public final class DriveServer {
  public static final String KEYSTORE = "target/drive-stub.p12", PASSWORD = "dronebook";
  /** The running server is kept JVM-wide, as each Robolectric sandbox loads this class anew. */
  private static final String KEY = "dronebook.stub.drive";
  /** Files in upload order: metadata plus "owner" and the content bytes. */
  static final List<JSONObject> files = new ArrayList<>();
  static final Map<String, byte[]> contents = new HashMap<>();

  public static synchronized void start() throws Exception {
    if (System.getProperties().get(KEY) != null) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEYSTORE)) { keys.load(in, PASSWORD.toCharArray()); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      try { handle(exchange); }
      catch (Exception e) { send(exchange, 400, "{\"error\":{\"message\":\"" + e.getClass().getSimpleName() + "\"}}"); }
    });
    server.start();
    System.getProperties().put(KEY, server);
  }

  public static synchronized void stop() {
    HttpsServer server = (HttpsServer) System.getProperties().remove(KEY);
    if (server != null) server.stop(0);
  }

  static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return out;
  }

  /** Keeps the top-level fields named in a fields parameter such as "id,size,md5Checksum". */
  static JSONObject fields(JSONObject file, String fields) throws Exception {
    JSONObject out = new JSONObject();
    for (String name : fields.replaceAll("\\(.*?\\)", "").split(",")) if (file.has(name.trim())) out.put(name.trim(), file.get(name.trim()));
    return out;
  }

  static JSONObject find(String owner, String id) {
    synchronized (files) { for (JSONObject f : files) if (f.optString("id").equals(id) && f.optString("owner").equals(owner)) return f; }
    return null;
  }

  static void handle(HttpExchange exchange) throws Exception {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (auth == null || !auth.startsWith("Bearer standin:")) { send(exchange, 401, "{\"error\":{\"code\":401}}"); return; }
    String owner = auth.substring("Bearer standin:".length());
    String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
    Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
    // Returns user.emailAddress even when the request has no fields parameter, though Drive
    // requires fields for this call.
    if (method.equals("GET") && path.equals("/drive/v3/about")) {
      send(exchange, 200, new JSONObject().put("user", new JSONObject().put("emailAddress", owner)).toString());
    } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
      list(exchange, owner, q);
    } else if (method.equals("POST") && path.equals("/upload/drive/v3/files") && "multipart".equals(q.get("uploadType"))) {
      upload(exchange, owner, body);
    } else if (path.startsWith("/drive/v3/files/")) {
      JSONObject file = find(owner, path.substring("/drive/v3/files/".length()));
      if (file == null) send(exchange, 404, "{\"error\":{\"code\":404}}");
      else if (method.equals("PATCH")) {
        JSONObject change = new JSONObject(new String(body, StandardCharsets.UTF_8));
        // Of the PATCH body, only trashed is applied; Drive would also change other writable
        // fields such as name or appProperties.
        if (change.has("trashed")) file.put("trashed", change.getBoolean("trashed"));
        send(exchange, 200, fields(file, "id,name,trashed").toString());
      } else if (method.equals("GET") && "media".equals(q.get("alt"))) {
        sendBytes(exchange, 200, contents.get(file.getString("id")));
      } else if (method.equals("GET")) {
        // With no fields parameter, only id and name are returned; Drive's default response also
        // includes kind and mimeType.
        send(exchange, 200, fields(file, q.getOrDefault("fields", "id,name")).toString());
      } else send(exchange, 405, "{}");
    } else send(exchange, 404, "{\"error\":{\"code\":404}}");
  }

  /** q is "[trashed = false and ]appProperties has { key='K' and value='V' }"; newest first. */
  static void list(HttpExchange exchange, String owner, Map<String, String> q) throws Exception {
    String filter = q.getOrDefault("q", "");
    // Only "trashed = false" and one appProperties clause are understood, and any other term in q
    // is ignored, where Drive would apply or reject it. orderBy is never read, so results always
    // come newest upload first.
    Matcher marker = Pattern.compile("appProperties has \\{ key='([^']*)' and value='([^']*)' \\}").matcher(filter);
    boolean hasMarker = marker.find();
    boolean activeOnly = filter.contains("trashed = false");
    List<JSONObject> matches = new ArrayList<>();
    synchronized (files) {
      for (JSONObject f : files) {
        if (!f.optString("owner").equals(owner) || (activeOnly && f.optBoolean("trashed"))) continue;
        JSONObject props = f.optJSONObject("appProperties");
        if (hasMarker && (props == null || !marker.group(2).equals(props.optString(marker.group(1), null)))) continue;
        matches.add(0, f);
      }
    }
    int size = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
    // The page token is a decimal offset into the matches, not an opaque token as in Drive.
    int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
    JSONArray page = new JSONArray();
    for (int i = from; i < Math.min(matches.size(), from + size); i++)
      page.put(fields(matches.get(i), "id,name,size,md5Checksum,createdTime,trashed,appProperties"));
    JSONObject out = new JSONObject().put("files", page);
    if (from + size < matches.size()) out.put("nextPageToken", Integer.toString(from + size));
    send(exchange, 200, out.toString());
  }

  /** multipart/related: the JSON metadata part, then the media part. */
  static void upload(HttpExchange exchange, String owner, byte[] body) throws Exception {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type == null ? "" : type);
    if (!boundary.find()) { send(exchange, 400, "{}"); return; }
    byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    List<byte[]> parts = new ArrayList<>();
    int at = indexOf(body, delimiter, 0);
    while (at >= 0) {
      int start = at + delimiter.length;
      if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
      int next = indexOf(body, delimiter, start);
      if (next < 0) break;
      byte[] part = Arrays.copyOfRange(body, start + 2, next - 2);
      int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
      parts.add(Arrays.copyOfRange(part, headerEnd + 4, part.length));
      at = next;
    }
    if (parts.size() != 2) { send(exchange, 400, "{}"); return; }
    JSONObject meta = new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8));
    byte[] content = parts.get(1);
    StringBuilder md5 = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(content)) md5.append(String.format("%02x", b & 255));
    String id = UUID.randomUUID().toString().replace("-", "");
    meta.put("id", id).put("owner", owner).put("size", Long.toString(content.length)).put("md5Checksum", md5.toString())
        .put("createdTime", Instant.now().toString()).put("trashed", false);
    synchronized (files) { files.add(meta); contents.put(id, content); }
    send(exchange, 200, new JSONObject().put("id", id).toString());
  }

  static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
      return i;
    }
    return -1;
  }

  static void send(HttpExchange exchange, int status, String json) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    sendBytes(exchange, status, json.getBytes(StandardCharsets.UTF_8));
  }

  static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
