/*
 * Exercises the OwnerWidget plugin's methods through the bridge, as the web side calls them. Each
 * test starts from a fresh process with a monitor server accepting TOKEN, a launched MainActivity
 * and two placed widgets: a Field monitor as id 3 and a companion as id 4. After each test the
 * activity is closed, waiting for the plugin's worker, before the server is stopped.
 */
package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.TOKEN;
import static com.selbetro.lootsplit.Host.answer;
import static com.selbetro.lootsplit.Host.app;
import static com.selbetro.lootsplit.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStoreException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MonitorServer;

@RunWith(RobolectricTestRunner.class)
public class OwnerWidgetPluginTest {
  /**
   * Replaced in one test by a server for another token, so stop closes whichever one is current.
   */
  MonitorServer server;
  ActivityController<MainActivity> launched;
  MainActivity main;
  Bridge bridge;

  @Before public void start() throws Exception {
    Host.fresh();
    server = Host.monitorServer(TOKEN);
    launched = Host.launch();
    main = launched.get();
    bridge = main.getBridge();
    Host.place(OwnerWidgetProvider.class, 3);
    Host.place(CompanionWidgetProvider.class, 4);
  }

  @After public void stop() throws Exception {
    Host.close(launched);
    server.close();
  }

  static JSObject token(String value) {
    return new JSObject().put("token", value);
  }

  JSONObject status() throws Exception {
    // Expects status to resolve: the text after "resolve " is parsed as JSON, so a reject would
    // throw JSONException.
    return new JSONObject(answer(bridge, "status", new JSObject()).substring("resolve ".length()));
  }

  @Test public void connectStoresTheFirstReadingAndBothWidgetsShowIt() throws Exception {
    // connect resolves after storing the server's first reading, 41. The widgets redraw on the
    // plugin's worker, hence the polling. The companion's first line is compared only up to its
    // first " · ".
    assertEquals("resolve {}", answer(bridge, "connect", token(TOKEN)));
    assertEquals(41, WidgetStore.read(app()).getJSONObject("snapshot").getLong("snapshotId"));
    Host.eventually(() -> "FAILURE".equals(text(Host.view(3), R.id.monitor_health))
        && "Build running".equals(text(Host.view(4), R.id.companion_first).split(" · ")[0]));
    JSONObject status = status();
    assertTrue(status.getBoolean("connected"));
    // status lists widget ids by provider: 3 under mainWidgets, 4 under companions, and two
    // installed in all.
    assertEquals("[3]", status.getJSONArray("mainWidgets").toString());
    assertEquals("[4]", status.getJSONArray("companions").toString());
    assertEquals(2, status.getInt("installed"));
  }

  @Test public void connectRejectsAWrongOrEmptyToken() throws Exception {
    // An empty token is rejected with no store file written.
    assertEquals("reject Sign in to your owner account first.", answer(bridge, "connect", token("")));
    assertFalse(WidgetStore.file(app()).exists());
    // A token the server refuses is rejected, and status then reports signed out with
    // REASON_REJECTED.
    assertEquals("reject An active site-owner session is required.",
        answer(bridge, "connect", token("not-the-owner")));
    JSONObject status = status();
    assertFalse(status.getBoolean("connected"));
    assertEquals(WidgetStore.REASON_REJECTED, status.getString("disconnectReason"));
  }

  @Test public void withoutItsKeyTheStoreIsBusyAndConnectRejects() throws Exception {
    answer(bridge, "connect", token(TOKEN));
    // Swaps in a key source that always throws; finally restores the device's so later tests get
    // their key.
    WidgetStore.KeySource device = WidgetStore.keys;
    WidgetStore.keys = () -> {
      throw new KeyStoreException("Key unavailable");
    };
    try {
      // Dropping the cache means the next read needs the key.
      WidgetStore.forgetCache();
      OwnerWidgetProvider.renderAll(app());
      // With no key, renderAll draws STORAGE_BUSY in the medium item text, the layout the placed
      // widget shows.
      assertEquals(WidgetRefresh.STORAGE_BUSY, text(Host.view(3), R.id.medium_item_text));
      assertEquals("reject Secure widget storage is unavailable.", answer(bridge, "connect", token(TOKEN)));
    } finally {
      WidgetStore.keys = device;
    }
  }

  @Test public void disconnectClearsOnlyTheExpectedToken() throws Exception {
    answer(bridge, "connect", token(TOKEN));
    assertEquals("resolve {\"token\":\"" + TOKEN + "\"}", answer(bridge, "sessionToken", new JSObject()));
    // A disconnect naming another token leaves this session signed in.
    answer(bridge, "disconnect", new JSObject().put("expectedToken", "someone-else"));
    assertTrue(status().getBoolean("connected"));
    // With no expectedToken the current token is cleared and the reason is REASON_IN_APP.
    answer(bridge, "disconnect", new JSObject());
    JSONObject status = status();
    assertFalse(status.getBoolean("connected"));
    assertEquals(WidgetStore.REASON_IN_APP, status.getString("disconnectReason"));
    String id = answer(bridge, "installId", new JSObject());
    // installId answers 36 characters of lowercase hex digits and hyphens, and the same id again
    // on the next call, after sign-out too.
    assertTrue(id.matches("resolve \\{\"id\":\"[a-f0-9-]{36}\"\\}"));
    assertEquals(id, answer(bridge, "installId", new JSObject()));
  }

  @Test public void refreshStoresANewerReading() throws Exception {
    answer(bridge, "connect", token(TOKEN));
    assertEquals("resolve {}", answer(bridge, "refresh", new JSObject()));
    // 42 after connect's 41 shows that refresh stored the newer reading.
    assertEquals(42, WidgetStore.read(app()).getJSONObject("snapshot").getLong("snapshotId"));
  }

  @Test public void refreshRejectedByTheServerSignsOut() throws Exception {
    answer(bridge, "connect", token(TOKEN));
    // The restarted server accepts only another token, so it refuses the stored one on the next
    // refresh.
    server.close();
    server = Host.monitorServer("a-newer-token");
    assertEquals("reject Owner session expired. Sign in again in My account.",
        answer(bridge, "refresh", new JSObject()));
    // A refused refresh clears the stored token and records REASON_REJECTED.
    assertEquals("", WidgetStore.read(app()).optString("token"));
    assertEquals(WidgetStore.REASON_REJECTED, status().getString("disconnectReason"));
  }

  @Test public void syncStoresASnapshotForTheCurrentTokenOnly() throws Exception {
    answer(bridge, "connect", token(TOKEN));
    JSONObject mine = Host.monitor().put("snapshotId", 50);
    // A snapshot sent for the stored token is stored, making the id 50.
    assertEquals("resolve {}", answer(bridge, "sync", new JSObject()
        .put("expectedToken", TOKEN).put("snapshot", mine)));
    // A snapshot for another token still resolves but is not stored, so the id stays 50.
    assertEquals("resolve {}", answer(bridge, "sync", new JSObject()
        .put("expectedToken", "another-token").put("snapshot", Host.monitor().put("snapshotId", 60))));
    // A snapshot carrying only an id is rejected and also leaves 50.
    assertEquals("reject Monitor snapshot could not be synchronized.", answer(bridge, "sync", new JSObject()
        .put("expectedToken", TOKEN).put("snapshot", new JSONObject().put("snapshotId", 70))));
    assertEquals(50, WidgetStore.read(app()).getJSONObject("snapshot").getLong("snapshotId"));
  }

  @Test public void pinRegistrationAndConfigure() throws Exception {
    assertEquals("reject Long-press your home screen, choose Widgets, then Lootsplitter Field monitor.",
        answer(bridge, "pin", new JSObject()));
    // refreshRegistration answers exactly what status answers.
    assertEquals(answer(bridge, "status", new JSObject()), answer(bridge, "refreshRegistration", new JSObject()));
    // configure needs a widgetId; given 4 it starts CompanionWidgetConfigureActivity for that id.
    assertEquals("reject Choose a companion widget instance.", answer(bridge, "configure", new JSObject()));
    assertEquals("resolve {}", answer(bridge, "configure", new JSObject().put("widgetId", 4)));
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(CompanionWidgetConfigureActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(4, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
  }

  @Test public void storeIsEncryptedAndSurvivesARestart() throws Exception {
    answer(bridge, "connect", token(TOKEN));
    // ISO-8859-1 maps each byte to one char, so any byte sequence can be searched for the plain
    // token or a field name.
    String disk = new String(Files.readAllBytes(WidgetStore.file(app()).toPath()), StandardCharsets.ISO_8859_1);
    assertFalse(disk.contains(TOKEN));
    assertFalse(disk.contains("snapshotId"));
    // After the cache is dropped, read must recover the token and the snapshot from the encrypted
    // file.
    WidgetStore.forgetCache();
    JSONObject restored = WidgetStore.read(app());
    assertEquals(TOKEN, restored.getString("token"));
    assertNotEquals(null, restored.optJSONObject("snapshot"));
  }
}
