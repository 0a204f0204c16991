/*
 * Fetches the widget's monitor data over HTTPS with a bearer token and hands the parsed JSON body,
 * with the caller's time, to WidgetData.project. Requests also carry device, last-snapshot and
 * app-version headers when initialize has stored an application context, and the answer must be
 * 200 with a JSON content type. A shared watchdog thread disconnects the connection once the total
 * timeout passes, and the read loop separately checks that deadline and caps the body size.
 */
package com.selbetro.lootsplit;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class WidgetClient {
  /**
   * Thrown only for 401 and 403 responses; every other failure is a plain Exception.
   */
  static final class AccessDenied extends Exception {}
  /**
   * Supplies the connection to fetch(token, factory, nowMillis); the one-argument fetch opens
   * ENDPOINT.
   */
  interface ConnectionFactory { HttpsURLConnection open() throws Exception; }
  static final String ENDPOINT =
      "https://lootsplit.example/api/account/owner/monitor?view=widget";
  static final int CONNECT_TIMEOUT_MILLIS = 2_000;
  static final int READ_TIMEOUT_MILLIS = 6_000;
  /**
   * Bound for the whole exchange; it equals the connect timeout plus the read timeout.
   */
  static final long TOTAL_TIMEOUT_MILLIS = 8_000;
  private static final ScheduledExecutorService WATCHDOG =
      Executors.newSingleThreadScheduledExecutor();
  /**
   * Null until initialize runs; without it fetch sends only the token and standard headers.
   */
  private static Context appContext;

  static void initialize(Context context) {
    appContext = context.getApplicationContext();
  }

  static JSONObject fetch(String token) throws Exception {
    return fetch(token, () -> (HttpsURLConnection) new URL(ENDPOINT).openConnection(),
        System.currentTimeMillis());
  }

  static JSONObject fetch(String token, ConnectionFactory factory, long nowMillis)
      throws Exception {
    // The deadline starts before the connection is opened, so the read loop measures from the
    // start of the call.
    long deadline = System.nanoTime() + TOTAL_TIMEOUT_MILLIS * 1_000_000L;
    HttpsURLConnection connection = factory.open();
    // Disconnecting aborts the request if the whole exchange runs over the total timeout.
    ScheduledFuture<?> watchdog =
        WATCHDOG.schedule(
            connection::disconnect, TOTAL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    try {
      // With redirects off, a 3xx answer is not 200 and is rejected as unavailable.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
      connection.setReadTimeout(READ_TIMEOUT_MILLIS);
      connection.setUseCaches(false);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      Context context = appContext;
      if (context != null) {
        connection.setRequestProperty("X-Lootsplit-Device",
            WidgetStore.deviceId(context));
        JSONObject stored = WidgetStore.read(context);
        // Sends the id of the last stored snapshot, or 0 when none is stored.
        JSONObject last = stored.optJSONObject("snapshot");
        connection.setRequestProperty("X-Lootsplit-Snapshot",
            Long.toString(last == null ? 0L : last.optLong("snapshotId")));
        // A failed version lookup only omits that header.
        try {
          connection.setRequestProperty("X-Lootsplit-Version",
              context.getPackageManager().getPackageInfo(
                  context.getPackageName(), 0).versionName);
        } catch (Exception ignored) {}
      }
      int status = connection.getResponseCode();
      if (status == 401 || status == 403) throw new AccessDenied();
      String contentType = connection.getContentType();
      if (status != 200 || contentType == null
          || !contentType.startsWith("application/json")) {
        throw new Exception("Monitor unavailable");
      }
      try (InputStream stream = connection.getInputStream();
          ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
        byte[] bytes = new byte[4096];
        while (true) {
          int count = stream.read(bytes);
          if (count == -1) break;
          // Checked before each chunk is kept: interruption, the passed deadline, or a body over
          // 262,144 bytes ends the read with an exception.
          if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline
              || buffer.size() + count > 262_144) {
            throw new Exception("Invalid response size");
          }
          buffer.write(bytes, 0, count);
        }
        return WidgetData.project(new JSONObject(buffer.toString(StandardCharsets.UTF_8.name())),
            nowMillis);
      }
    } finally {
      // Stops the pending watchdog and disconnects on success and failure alike.
      watchdog.cancel(false);
      connection.disconnect();
    }
  }
}
