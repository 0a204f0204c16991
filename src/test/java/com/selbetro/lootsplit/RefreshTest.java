/*
 * Robolectric tests of the owner widget's refresh button, each starting from a widget placed as id
 * 3 after Host.connectWithReading. One test holds the static WidgetRefresh.fetcher on a latch so
 * the REFRESHING label can be read mid-fetch, then expects the MonitorServer's newer reading. The
 * other opens no MonitorServer and expects the failure message, with the last reading kept on
 * screen.
 */
package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.TOKEN;
import static com.selbetro.lootsplit.Host.app;
import static com.selbetro.lootsplit.Host.apply;
import static com.selbetro.lootsplit.Host.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MonitorServer;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
  static final int ID = 3;
  /**
   * Captured when the test instance is made, before any test swaps the static fetcher, so restore
   * can put the original back for the tests that follow.
   */
  final WidgetRefresh.Fetcher network = WidgetRefresh.fetcher;

  @Before public void placedWithAReading() throws Exception {
    Host.fresh();
    Host.connectWithReading();
    Host.place(OwnerWidgetProvider.class, ID);
  }

  @After public void restore() {
    WidgetRefresh.fetcher = network;
  }

  static long snapshotId() {
    return WidgetStore.read(app()).optJSONObject("snapshot").optLong("snapshotId");
  }

  @Test public void theRefreshButtonShowsRefreshingThenTheNewerReading() throws Exception {
    CountDownLatch answer = new CountDownLatch(1);
    // Holds the monitor's answer back until the widget has been looked at.
    WidgetRefresh.fetcher = token -> {
      answer.await();
      return network.fetch(token);
    };
    try (MonitorServer server = Host.monitorServer(TOKEN)) {
      Host.view(ID).findViewById(R.id.monitor_refresh).performClick();
      Host.idle();
      assertEquals("REFRESHING", text(Host.view(ID), R.id.monitor_health));
      answer.countDown();
      // MonitorServer answers with one above the last snapshotId it served, starting from its
      // file's value, so 41 is its first answer when the file holds 40.
      Host.eventually(() -> snapshotId() == 41 && "FAILURE".equals(text(Host.view(ID), R.id.monitor_health)));
    }
  }

  @Test public void aFailedRefreshKeepsTheLastReadingWithARetryMessage() throws Exception {
    Host.view(ID).findViewById(R.id.monitor_refresh).performClick();
    Host.eventually(() -> WidgetRefresh.FAILED.equals(WidgetStore.read(app()).optString("message")));
    View large = apply(OwnerWidgetProvider.views(app(), WidgetStore.read(app()), true, ID));
    assertEquals("LAST KNOWN STATUS", text(large, R.id.monitor_health));
    assertEquals("Could not refresh · tap Refresh to retry", text(large, R.id.monitor_services));
    assertEquals("OWNER · Field Owner · #40", text(large, R.id.monitor_identity));
  }
}
