/*
 * Covers the app's background work: the periodic job that refreshes placed widgets, the minute
 * alarm for the companion's live activity and the package-update receiver. It also covers widget
 * deletion and disabling, and the list service that feeds the Field monitor's rows. Every test
 * starts from Host.fresh. Most state comes from Host.connectWithReading, whose stored snapshot id
 * the tests read as 40, while a fetch through the monitor server is expected to store 41. The
 * helpers below read the pending job, the alarm shadow and the stored snapshot id.
 */
package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.TOKEN;
import static com.selbetro.lootsplit.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.widget.RemoteViewsService;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.MonitorServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
  @Before public void freshProcess() throws Exception {
    Host.fresh();
  }

  /**
   * Null when no job with OwnerWidgetJob.ID is pending, which tests assert after a signed-out
   * schedule, an idle job run and a disable.
   */
  static JobInfo job() {
    return app().getSystemService(JobScheduler.class).getPendingJob(OwnerWidgetJob.ID);
  }

  static ShadowAlarmManager alarms() {
    return shadowOf(app().getSystemService(AlarmManager.class));
  }

  /**
   * Expects a stored snapshot: with none, optJSONObject yields null and this throws, so callers
   * use it only after a reading is stored.
   */
  static long snapshotId() {
    return WidgetStore.read(app()).optJSONObject("snapshot").optLong("snapshotId");
  }

  @Test public void theJobIsScheduledWhileSignedInAndRefreshesPlacedWidgets() throws Exception {
    // Signed out, schedule leaves no job pending.
    OwnerWidgetJob.schedule(app());
    assertNull(job());
    Host.connectWithReading();
    OwnerWidgetJob.schedule(app());
    JobInfo scheduled = job();
    // Signed in, the job repeats every 30 minutes; assertSame expects a second schedule call to
    // leave the pending job as it was.
    assertEquals(30 * 60 * 1000L, scheduled.getIntervalMillis());
    OwnerWidgetJob.schedule(app());
    assertSame(scheduled, job());

    // With no widget placed, onStartJob returns false and also cancels the job. onStopJob then
    // returns true, since a token is still stored.
    OwnerWidgetJob service = Robolectric.buildService(OwnerWidgetJob.class).create().get();
    assertFalse(service.onStartJob(null));
    assertNull(job());
    assertTrue(service.onStopJob(null));

    Host.place(OwnerWidgetProvider.class, 3);
    try (MonitorServer server = Host.monitorServer(TOKEN)) {
      // With a widget placed the job returns true and fetches off the main thread, so the test
      // polls until the shadow records that the job finished.
      assertTrue(service.onStartJob(null));
      Host.eventually(() -> shadowOf(service).getIsJobFinished());
      assertEquals(41, snapshotId());
    }
    WidgetStore.clear(app(), null);
    // After WidgetStore.clear signs out, onStopJob returns false, so no retry is asked for.
    assertFalse(service.onStopJob(null));
  }

  /**
   * Checks that a job stopped while its fetch still waits for a network thread leaves nothing that
   * blocks a later request.
   */
  @Test public void aJobStoppedBeforeItsFetchGotAThreadLeavesTheNextRefreshFree() throws Exception {
    Host.connectWithReading();
    Host.place(OwnerWidgetProvider.class, 3);
    // Waits out any refresh that placing the widget started, so the two held fetches below are the
    // only work on the network threads.
    Host.fresh();
    WidgetRefresh.Fetcher network = WidgetRefresh.fetcher;
    CountDownLatch held = new CountDownLatch(1);
    try {
      // Fetches for two earlier accounts hold both network threads, so the job's fetch waits.
      WidgetRefresh.fetcher = token -> { held.await(); throw new IOException("held"); };
      // Each connect starts a new generation, so each request is a separate account's fetch, and
      // each blocks on the latch.
      for (int i = 0; i < 2; i++) {
        WidgetStore.connect(app(), TOKEN);
        WidgetRefresh.request(app(), false, message -> { });
      }
      // A third connect gives the job its own generation; the network fetcher is restored first,
      // so only the job's queued fetch would use it.
      WidgetStore.connect(app(), TOKEN);
      WidgetRefresh.fetcher = network;
      OwnerWidgetJob service = Robolectric.buildService(OwnerWidgetJob.class).create().get();
      // The job starts and is stopped at once while its fetch is still queued behind the two held
      // ones.
      assertTrue(service.onStartJob(null));
      assertTrue(service.onStopJob(null));
    } finally {
      WidgetRefresh.fetcher = network;
      // Releasing the latch lets the held fetches fail with IOException and frees both threads;
      // finally does it even when an assertion fails.
      held.countDown();
    }
    // Waits for the freed threads and any queued job fetch to finish before the next request.
    Host.fresh();
    CompletableFuture<String> next = new CompletableFuture<>();
    try (MonitorServer server = Host.monitorServer(TOKEN)) {
      // The request must answer within 5 seconds with an empty message and store 41, showing that
      // nothing left by the stopped job kept it from running.
      WidgetRefresh.request(app(), false, next::complete);
      assertEquals("", next.get(5, TimeUnit.SECONDS));
    }
    assertEquals(41, snapshotId());
  }

  @Test public void liveActivitySetsAMinuteAlarmThatOnlyReschedulesWithTheScreenOff() throws Exception {
    Host.connectWithReading();
    Host.place(CompanionWidgetProvider.class, 4);
    // Placing a companion while signed in sets an RTC alarm about one minute ahead; the 5 second
    // margin allows for time spent in the test.
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC, alarm.type);
    assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 60_000) < 5_000);
    // With the screen off, the tick is expected to set the next alarm.
    shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(false);
    // The alarm goes off: the system drops it and delivers its broadcast. (The shadow's fireAlarm
    // at times reached a receiver that saw no placed widget when the whole suite ran.)
    app().getSystemService(AlarmManager.class).cancel(alarm.operation);
    assertNull(alarms().peekNextScheduledAlarm());
    // The tick goes straight to the Field monitor provider; snapshot id 40 shows it stored no new
    // reading, since no monitor server runs here.
    Host.broadcast(new Intent(WidgetRefresh.ACTIVITY_TICK).setComponent(new ComponentName(app(), OwnerWidgetProvider.class)));
    assertEquals(40, snapshotId());
    // A new alarm is pending again because the screen is off.
    assertNotNull(alarms().peekNextScheduledAlarm());
  }

  @Test public void anUpdateGivesExistingCompanionsTheLegacyPresetAndSchedulesTheJob() throws Exception {
    Host.connectWithReading();
    // Robolectric keeps the parsed package between tests, so its times are put back.
    PackageInfo installed = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
    long first = installed.firstInstallTime, last = installed.lastUpdateTime;
    // Distinct install and update times, 1000 before 2000, make the package look updated rather
    // than freshly installed.
    installed.firstInstallTime = 1_000;
    installed.lastUpdateTime = 2_000;
    try {
      // The companion id is bound without an update broadcast, so it has no saved settings before
      // the package-replaced broadcast arrives.
      shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(4, new ComponentName(app(), CompanionWidgetProvider.class));
      app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
      Host.idle();
      // The job is scheduled off the main thread, hence the polling; afterwards the companion's
      // saved settings hold the legacy preset, whose first line is the task.
      Host.eventually(() -> job() != null);
      assertEquals("task", CompanionSettings.read(app(), 4).optString("first"));
    } finally {
      installed.firstInstallTime = first;
      installed.lastUpdateTime = last;
    }
  }

  @Test public void widgetLifecycle() throws Exception {
    // The returned generation is compared at the end to show that disabling keeps the sign-in.
    String generation = WidgetStore.connect(app(), TOKEN);
    try (MonitorServer server = Host.monitorServer(TOKEN)) {
      Host.place(OwnerWidgetProvider.class, 3);
      // Placing with a stored token starts a fetch, so the server must stay open until a snapshot
      // lands.
      Host.eventually(() -> WidgetStore.read(app()).optJSONObject("snapshot") != null);
    }
    CompanionSettings.save(app(), 3, CompanionSettings.preset("Development"));
    WidgetRowState.toggle(app(), 3, "diagnostic:Worker execution errors");
    // Deleting widget 3 drops its expanded rows and its companion settings, which then read as the
    // default preset.
    Host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        .setComponent(new ComponentName(app(), OwnerWidgetProvider.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
    assertTrue(WidgetRowState.expanded(app(), 3).isEmpty());
    assertEquals(CompanionSettings.DEFAULT_PRESET, CompanionSettings.presetOf(CompanionSettings.read(app(), 3)));

    OwnerWidgetJob.schedule(app());
    // Sets the live-activity alarm by hand so the disable broadcast has one to cancel.
    WidgetRefresh.alarm.set(app(), AlarmManager.RTC, System.currentTimeMillis() + 60_000, WidgetRefresh.activityIntent(app()));
    // Disabling the provider after its last widget is gone cancels the job and the alarm, but the
    // store keeps its generation.
    Host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        .setComponent(new ComponentName(app(), OwnerWidgetProvider.class)));
    assertNull(job());
    assertNull(alarms().peekNextScheduledAlarm());
    assertEquals(generation, WidgetStore.read(app()).optString("generation"));
  }

  @Test public void theListServiceListsRowsForTheStoredGenerationOnly() throws Exception {
    Host.connectWithReading();
    OwnerWidgetService service = Robolectric.buildService(OwnerWidgetService.class).create().get();
    // The factory is bound to the stored generation and widget 3; a connect below stores a new
    // generation.
    RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(new Intent()
        .putExtra("generation", WidgetStore.read(app()).optString("generation"))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
    rows.onCreate();
    // The full reading yields more than 20 rows, headed by the NEEDS ATTENTION section.
    assertTrue(rows.getCount() > 20);
    assertEquals("NEEDS ATTENTION", Host.text(Host.apply(rows.getViewAt(0)), R.id.section_title));
    // After connect stores a new generation, the refreshed factory lists a single "No current
    // owner reading" row instead of the earlier reading.
    WidgetStore.connect(app(), TOKEN);
    rows.onDataSetChanged();
    assertEquals(1, rows.getCount());
    assertEquals("No current owner reading", Host.text(Host.apply(rows.getViewAt(0)), R.id.widget_row_title));
  }
}
