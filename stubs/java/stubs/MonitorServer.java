// Stand-in for the owner monitor server at lootsplit.example, which isn't here. The JDK's HTTPS
// server answers GET /api/account/owner/monitor?view=widget from a monitor JSON file: 401 unless
// the request carries "Bearer " and the owner token it was started with, otherwise that file's
// reading with checkedAt set to the time of the request and a snapshotId one above its last
// answer's. Its certificate is made at build time (pom.xml); the test JVM maps lootsplit.example to
// 127.0.0.1 (stubs/hosts) and trusts that certificate.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class MonitorServer implements AutoCloseable {
  static final String PATH = "/api/account/owner/monitor";
  private final HttpsServer server;
  private final String reading;
  private final String token;
  private long snapshotId;

  private MonitorServer(Path monitor, String token) throws Exception {
    reading = new String(Files.readAllBytes(monitor), StandardCharsets.UTF_8);
    snapshotId = new JSONObject(reading).optLong("snapshotId");
    this.token = token;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
        Integer.getInteger("monitor.port", 443)), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    server.createContext(PATH, this::answer);
    server.start();
  }

  /** Starts the stand-in on this machine with the monitor JSON file and the owner token. */
  public static MonitorServer start(Path monitor, String token) throws Exception {
    return new MonitorServer(monitor, token);
  }

  private static SSLContext sslContext() throws Exception {
    char[] password = System.getProperty("monitor.keystore.password").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("monitor.keystore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    return context;
  }

  private void answer(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"GET".equals(exchange.getRequestMethod())
          || !"view=widget".equals(exchange.getRequestURI().getQuery())) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      byte[] body;
      synchronized (this) {
        body = new JSONObject(reading).put("checkedAt", System.currentTimeMillis())
            .put("snapshotId", ++snapshotId).toString().getBytes(StandardCharsets.UTF_8);
      }
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } catch (org.json.JSONException error) {
      throw new IOException(error);
    }
  }

  @Override public void close() {
    server.stop(0);
  }
}
