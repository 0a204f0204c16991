/*
 * Runs owner-widget refreshes. request reads the stored token and generation, lets a caller join
 * an unfinished task for the same generation, and otherwise creates a Task, arms an 8.5 s deadline
 * and submits one fetch to a two-thread pool. Whichever of the fetch, the deadline or
 * cancelBackground reaches finish first decides the outcome: finish writes it to WidgetStore,
 * re-renders the owner widgets and calls each queued completion once. The static fields active,
 * fetching and the last-success pair are shared state guarded by the class monitor. A separate
 * alarm path keeps re-requesting every minute while a recent snapshot reports activity that a
 * companion widget shows.
 */
package com.selbetro.lootsplit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Coalesces widget refresh requests per account generation and bounds each with a deadline. */
final class WidgetRefresh {
  /**
   * An empty message means success, either from a written snapshot or from reusing a success less
   * than two seconds old.
   */
  interface Completion { void finish(String message); }
  interface Fetcher { JSONObject fetch(String token) throws Exception; }
  interface ActivityAlarm {
    void set(Context context, int type, long trigger, PendingIntent intent);
    void cancel(Context context, PendingIntent intent);
  }
  /**
   * When this elapses first, the task ends with TIMED_OUT and finish interrupts its fetch through
   * cancel(true).
   */
  static final long TASK_DEADLINE_MILLIS = 8500;
  static final long ACTIVITY_INTERVAL_MILLIS = 60_000;
  /**
   * The snapshot's checkedAt must be within 30 minutes of now for the one-minute activity alarm to
   * stay armed.
   */
  static final long ACTIVITY_MAX_AGE_MILLIS = 30 * 60_000;
  static final String ACTIVITY_TICK = "com.selbetro.lootsplit.ACTIVITY_REFRESH";
  static final String FAILED = "Could not refresh · tap Refresh to retry";
  static final String TIMED_OUT = "Refresh timed out · tap Refresh to retry";
  static final String NOT_CONNECTED = "Not connected — tap Sign in";
  static final String STORAGE_BUSY = "Widget storage busy · tap Refresh to retry";
  /**
   * request reads this once per new fetch, so replacing it affects only fetches started
   * afterwards.
   */
  static volatile Fetcher fetcher = WidgetClient::fetch;
  /**
   * Two threads allow a fetch for an old generation to keep running while a fetch for a new one
   * starts.
   */
  private static final ExecutorService NETWORK = Executors.newFixedThreadPool(2);
  private static final ScheduledExecutorService DEADLINES =
    Executors.newSingleThreadScheduledExecutor();

  /**
   * active is the task new callers may join, and fetching is the task whose fetch is running for
   * its generation; both are read and written only under the class lock.
   */
  private static Task active;
  private static Task fetching;
  /**
   * These two fields let a manual request within two seconds of a clean success for the same
   * generation finish at once.
   */
  private static String lastSuccessfulGeneration = "";
  private static long lastSuccessfulAt;
  private static final long SUCCESS_COALESCE_MILLIS = 2_000;

  static synchronized Task request(Context context, boolean manual, Completion completion) {
    return request(context, manual, false, completion);
  }

  // retainStale skips the "Refreshing…" placeholder so the current view stays
  // visible. A task for a generation that is already being fetched waits for
  // that fetch as its successor instead of starting another one.
  static synchronized Task request(Context context, boolean manual,
      boolean retainStale, Completion completion) {
    // The application context is kept in the Task, which outlives this call.
    Context app = context.getApplicationContext();
    WidgetClient.initialize(app);
    JSONObject store = WidgetStore.read(app);
    String token = store.optString("token");
    String generation = store.optString("generation");
    if (store.optBoolean(WidgetStore.UNAVAILABLE)) {
      completion.finish(STORAGE_BUSY);
      return null;
    }
    if (token.isEmpty()) {
      OwnerWidgetProvider.renderAll(app);
      completion.finish(NOT_CONNECTED);
      return null;
    }
    // Two taps for one generation share a task and receive the same message; OR-ing manual makes
    // cancelBackground leave a joined manual request running.
    if (active != null && !active.done && active.generation.equals(generation)) {
      active.manual |= manual;
      active.completions.add(completion);
      return active;
    }
    // Example: a manual Refresh 1.5 s after a clean success that left a snapshot and no message
    // finishes with "" and no fetch; at 2 s or later a new fetch starts.
    if (manual && generation.equals(lastSuccessfulGeneration)
      && SystemClock.elapsedRealtime() - lastSuccessfulAt < SUCCESS_COALESCE_MILLIS
      && store.optJSONObject("snapshot") != null && store.optString("message").isEmpty()) {
      completion.finish("");
      return null;
    }
    Task task = new Task(app, generation, manual);
    task.completions.add(completion);
    // An older task for another generation keeps running but no longer accepts joiners.
    active = task;
    if (!retainStale) {
      try {
        WidgetStore.message(app, generation, "Refreshing…");
        OwnerWidgetProvider.renderAll(app);
      } catch (Exception error) {
        // A failed placeholder write ends the task before any deadline or fetch exists.
        finish(task, null, storageError(error), false);
        return task;
      }
    }
    task.deadline = DEADLINES.schedule(() ->
      finish(task, null, TIMED_OUT, false),
      TASK_DEADLINE_MILLIS, TimeUnit.MILLISECONDS);
    // A still-running fetch for this generation, for example one whose task already timed out, is
    // reused: this task becomes its successor instead of starting a second fetch.
    if (fetching != null && fetching.generation.equals(generation)) {
      fetching.successor = task;
      return task;
    }
    fetching = task;
    Fetcher fetcher = WidgetRefresh.fetcher;
    task.work = NETWORK.submit(() -> {
      JSONObject snapshot = null;
      String message = "";
      boolean revoked = false;
      // Recording the worker lets finish tell whether it is running on this thread, so the worker
      // never interrupts itself.
      synchronized (WidgetRefresh.class) {
        task.worker = Thread.currentThread();
      }
      try {
        snapshot = fetcher.fetch(token);
      } catch (WidgetClient.AccessDenied ignored) {
        message = "Owner session expired. Sign in again in My account.";
        revoked = true;
      } catch (Exception error) {
        message = FAILED;
      }
      Task batched;
      // Clearing fetching and taking the successor in one locked step means a request arriving
      // after this point starts its own fetch rather than attaching to one that has already
      // returned.
      synchronized (WidgetRefresh.class) {
        if (fetching == task) fetching = null;
        batched = task.successor;
        task.successor = null;
      }
      finish(task, snapshot, message, revoked);
      // The successor gets a copy so the two finish calls do not share one snapshot instance.
      if (batched != null) finish(batched, snapshot != null ? copy(snapshot) : null, message, revoked);
    });
    return task;
  }

  // Keeps the generation with a retryable message; if that write fails, the
  // generation is cleared.
  static boolean keepAfterConnectFailure(Context context, String generation) {
    try {
      if (WidgetStore.message(context, generation, FAILED)) return true;
    } catch (Exception ignored) {
    }
    // This is also reached when the message write throws instead of returning false.
    WidgetStore.clearGeneration(context, generation, WidgetStore.REASON_CONNECT);
    return false;
  }

  /**
   * Permanent storage errors ask for a reconnect; any other error maps to STORAGE_BUSY, which
   * transientFailure treats as retryable.
   */
  static String storageError(Exception error) {
    return WidgetStore.permanent(error)
      ? "Widget storage unavailable. Reconnect in My account." : STORAGE_BUSY;
  }

  private static JSONObject copy(JSONObject value) {
    // Gives a successor task its own snapshot instance.
    try {
      return new JSONObject(value.toString());
    } catch (JSONException error) {
      // If the text does not parse back, both tasks share the original instance.
      return value;
    }
  }

  static boolean transientFailure(String message) {
    // Only these exact messages are failures the owner can retry with Refresh.
    return FAILED.equals(message) || TIMED_OUT.equals(message)
      || STORAGE_BUSY.equals(message);
  }

  /**
   * Returns true only for a stored token, a snapshot checked within 30 minutes, activity in state
   * ready with a positive active count, and at least one companion widget that shows activity.
   */
  static boolean activityFast(JSONObject store, JSONObject[] settings, long now) {
    if (store == null || store.optString("token").isEmpty()) return false;
    JSONObject snapshot = store.optJSONObject("snapshot");
    if (snapshot == null || now - snapshot.optLong("checkedAt") > ACTIVITY_MAX_AGE_MILLIS) return false;
    JSONObject activity = snapshot.optJSONObject("activity");
    if (activity == null || !"ready".equals(activity.optString("state"))
      || activity.optInt("active") <= 0) return false;
    for (JSONObject widget : settings) {
      if (CompanionSettings.showsActivity(widget)) return true;
    }
    return false;
  }

  static volatile ActivityAlarm alarm = new ActivityAlarm() {
    @Override public void set(Context context, int type, long trigger, PendingIntent intent) {
      context.getSystemService(AlarmManager.class).set(type, trigger, intent);
    }

    @Override public void cancel(Context context, PendingIntent intent) {
      context.getSystemService(AlarmManager.class).cancel(intent);
    }
  };

  static PendingIntent activityIntent(Context context) {
    // The fixed request code and FLAG_UPDATE_CURRENT make every call yield the same PendingIntent,
    // so set replaces the earlier alarm and cancel matches it.
    return PendingIntent.getBroadcast(context, 197_402,
      new Intent(context, OwnerWidgetProvider.class).setAction(ACTIVITY_TICK),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void scheduleActivity(Context context) {
    try {
      int[] ids = CompanionWidgetProvider.ids(context);
      JSONObject[] companions = new JSONObject[ids.length];
      for (int i = 0; i < ids.length; i++) companions[i] = CompanionSettings.read(context, ids[i]);
      if (activityFast(WidgetStore.read(context), companions, System.currentTimeMillis())) {
        // RTC uses wall-clock time and does not wake a sleeping device.
        alarm.set(context, AlarmManager.RTC,
          System.currentTimeMillis() + ACTIVITY_INTERVAL_MILLIS, activityIntent(context));
      } else alarm.cancel(context, activityIntent(context));
    } catch (RuntimeException ignored) {
    }
  }

  static void cancelActivity(Context context) {
    try {
      alarm.cancel(context, activityIntent(context));
    } catch (RuntimeException ignored) {
    }
  }

  // Returns false without fetching while the screen is off; the alarm is only
  // rescheduled then.
  static boolean activityTick(Context context, Completion completion) {
    PowerManager power = context.getSystemService(PowerManager.class);
    // When PowerManager is unavailable, the tick proceeds as if the screen were on.
    if (power != null && !power.isInteractive()) {
      scheduleActivity(context);
      return false;
    }
    // null means request completed at once (storage busy, not connected or a reused success), so
    // the alarm is re-evaluated here.
    if (request(context, false, true, completion) == null) scheduleActivity(context);
    return true;
  }

  static synchronized void cancelBackground(Task task) {
    if (task != null && !task.manual) finish(task, null, "Background check paused · tap Refresh to retry", false);
    // Manual requests are left running.
  }

  private static void finish(Task task, JSONObject snapshot, String message, boolean revoked) {
    Context context;
    List<Completion> completions;
    synchronized (WidgetRefresh.class) {
      // The done flag makes finish run once; later calls from the deadline, the worker or
      // cancelBackground return here.
      if (task.done) return;
      task.done = true;
      if (task.deadline != null) task.deadline.cancel(false);
      // finish on the deadline or caller thread interrupts the fetch; the worker's own finish
      // skips this.
      if (task.work != null && task.worker != Thread.currentThread()) task.work.cancel(true);
      // A fetch cancelled before its worker started never runs to clear fetching, so it is cleared
      // here and the next request for this generation starts its own fetch.
      if (task.worker == null && fetching == task) fetching = null;
      if (active == task) active = null;
      try {
        // A rejected authorization takes precedence over a snapshot, and a snapshot over a plain
        // message; a false result from any write becomes the account-changed message.
        if (revoked) {
          if (!WidgetStore.revoke(task.context, task.generation,
            "Owner authorization was rejected. Tap Sign in to reconnect.")) {
            message = "Account changed. Refresh the current account.";
          }
        } else if (snapshot != null) {
          if (!WidgetStore.finish(task.context, task.generation, snapshot, "")) {
            message = "Account changed. Refresh the current account.";
          } else if (message.isEmpty()) {
            lastSuccessfulGeneration = task.generation;
            lastSuccessfulAt = SystemClock.elapsedRealtime();
          }
        } else if (!WidgetStore.message(task.context, task.generation, message)) {
          message = "Account changed. Refresh the current account.";
        }
      } catch (Exception error) {
        message = storageError(error);
      }
      context = task.context;
      // Completions are copied and cleared under the lock, then rendering and callbacks run after
      // it is released.
      completions = new ArrayList<>(task.completions);
      task.completions.clear();
    }
    try {
      OwnerWidgetProvider.renderAll(context);
    } finally {
      for (Completion completion : completions) {
        try {
          completion.finish(message);
        } catch (RuntimeException ignored) {
        }
      }
    }
  }

  /**
   * Mutable fields are read and written under the WidgetRefresh class lock, except the done check,
   * which always happens inside finish's locked block.
   */
  static final class Task {
    final Context context;
    final String generation;
    final List<Completion> completions = new ArrayList<>();
    ScheduledFuture<?> deadline;
    Future<?> work;
    Thread worker;
    Task successor;
    boolean manual;
    boolean done;

    Task(Context context, String generation, boolean manual) {
      this.context = context;
      this.generation = generation;
      this.manual = manual;
    }
  }

}
