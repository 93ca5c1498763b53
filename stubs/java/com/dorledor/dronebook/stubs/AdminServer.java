/*
 * STAND-IN for the My Exposing Admin server, which can't be had here. A small HTTP server on
 * 127.0.0.1 written from DeviceLicenseClient's and UpdateManager's calls:
 * - every license call (challenge, register, refresh, re-activation, contact) and health report
 *   always refuses with an error code, so no licence is ever issued by it;
 * - GET /api/mobile/update answers {"update": null}, or {"update": {"token": T}} when the system
 *   property dronebook.update.token holds T;
 * - GET /api/mobile/push-config answers {"firebase": F} when dronebook.firebase holds the JSON F.
 * Run alone: java -cp target/test-classes:<android-all jar> com.dorledor.dronebook.stubs.AdminServer [port]
 */
package com.dorledor.dronebook.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class AdminServer {
  public static final int PORT = 8787;
  /** The running server is kept JVM-wide, as each Robolectric sandbox loads this class anew. */
  private static final String KEY = "dronebook.stub.admin";

  public static synchronized void start(int port) throws IOException {
    if (System.getProperties().get(KEY) != null) return;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", AdminServer::handle);
    server.start();
    System.getProperties().put(KEY, server);
  }

  public static synchronized void stop() {
    HttpServer server = (HttpServer) System.getProperties().remove(KEY);
    if (server != null) server.stop(0);
  }

  static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    exchange.getRequestBody().readAllBytes();
    String token = System.getProperty("dronebook.update.token", "");
    String firebase = System.getProperty("dronebook.firebase", "");
    if ("GET".equals(exchange.getRequestMethod()) && path.equals("/api/mobile/update"))
      send(exchange, 200, token.isEmpty() ? "{\"update\":null}" : "{\"update\":{\"token\":\"" + token.replaceAll("[^A-Za-z0-9._-]", "") + "\"}}");
    else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/api/mobile/push-config"))
      send(exchange, 200, firebase.isEmpty() ? "{}" : "{\"firebase\":" + firebase + "}");
    else if (path.startsWith("/api/mobile/license/") || path.equals("/api/mobile/health"))
      send(exchange, 403, "{\"error\":\"license_server_refused\"}");
    else send(exchange, 404, "{\"error\":\"not_found\"}");
  }

  static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    System.out.println("Admin stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
  }
}
