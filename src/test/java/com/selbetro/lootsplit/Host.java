/*
 * Acts out what the launcher, the system and the web side do around the app, so tests drive it as
 * a device would. Most helpers end by idling the main looper, because the app's receivers and
 * redraws post work there. eventually polls for work the app finishes on its own threads, idling
 * between checks. fresh and close reach private executors by reflection, so renaming
 * WidgetRefresh.NETWORK or OwnerWidgetPlugin.executor breaks them.
 */
package com.selbetro.lootsplit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.MonitorServer;

/** The launcher's, the system's and the web side's part in the tests. */
final class Host {
  /**
   * Read from a system property, as is the monitor JSON path below; null when the property is
   * unset.
   */
  static final String TOKEN = System.getProperty("monitor.token");

  /**
   * Starts a test as a fresh app process: waits for refresh work that an earlier test left running
   * on WidgetRefresh's network threads, then drops the store's cached state.
   */
  static void fresh() throws Exception {
    // getDeclaredField throws if the field is renamed, and the cast requires a ThreadPoolExecutor.
    Field field = WidgetRefresh.class.getDeclaredField("NETWORK");
    field.setAccessible(true);
    ThreadPoolExecutor network = (ThreadPoolExecutor) field.get(null);
    // getActiveCount counts running tasks, not queued ones.
    eventually(() -> network.getActiveCount() == 0);
    // Dropping the cache makes the next WidgetStore.read load the store from its file, as a new
    // process would.
    WidgetStore.forgetCache();
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Launches MainActivity and waits for its background announcement of the widget providers. */
  static ActivityController<MainActivity> launch() throws InterruptedException {
    // setup runs create, start and resume; the announcement is written off the main thread, so the
    // helper polls for announced-version 1.0 in the widget-registration preferences.
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    eventually(() -> "1.0".equals(app().getSharedPreferences("widget-registration", 0)
        .getString("announced-version", "")));
    return main;
  }

  /**
   * Closes the app's activity and waits for the plugin's worker, which redraws the widgets once
   * more after connect has answered.
   */
  static void close(ActivityController<MainActivity> main) throws Exception {
    // The executor is read before destroy, while the bridge still returns the plugin.
    Field field = OwnerWidgetPlugin.class.getDeclaredField("executor");
    field.setAccessible(true);
    ExecutorService worker = (ExecutorService) field.get(main.get().getBridge().getPlugin("OwnerWidget"));
    main.destroy();
    // awaitTermination blocks until the executor has shut down and finished its tasks, or until 20
    // s pass.
    worker.awaitTermination(20, TimeUnit.SECONDS);
  }

  /**
   * Places a widget as a launcher does: binds the id to the provider, enables the provider for its
   * first widget, then updates the widget.
   */
  static int place(Class<?> provider, int id) {
    AppWidgetManager manager = AppWidgetManager.getInstance(app());
    ComponentName component = new ComponentName(app(), provider);
    // Registers the provider as installed so that the manager lists it.
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = component;
    shadowOf(manager).addInstalledProvider(info);
    // Counted before binding: ENABLED goes out only when this id is the provider's first widget.
    // For example, placing 3 and then 4 on one provider sends it once.
    boolean first = manager.getAppWidgetIds(component).length == 0;
    shadowOf(manager).bindAppWidgetId(id, component);
    if (first) broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
    // The update names only this id, so it does not redraw other placed widgets.
    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    return id;
  }

  static void broadcast(Intent intent) {
    app().sendBroadcast(intent);
    idle();
  }

  static void idle() {
    // Runs everything queued on the main looper, including receivers that sendBroadcast queued.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static View view(int widgetId) {
    // The view from the provider's last update for that id, or null if there was none.
    return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
  }

  /** Applies views under an AppWidgetHostView, as a launcher does, so that a list gets its rows. */
  static View apply(RemoteViews views) {
    return views.apply(app(), new AppWidgetHostView(app()));
  }

  static String text(View root, int id) {
    View view = root.findViewById(id);
    // Null when the layout lacks the view; a view that is not a TextView throws
    // ClassCastException.
    return view == null ? null : ((TextView) view).getText().toString();
  }

  /**
   * Taps a Field monitor list row as the host does: the rows are the large layout's list items,
   * and a tap sends the list's template with the row's fill-in. With viewId 0 the row itself is
   * tapped, otherwise that view inside it.
   */
  static void tapRow(int widgetId, String rowId, int viewId) throws Exception {
    JSONObject store = WidgetStore.read(app());
    ListView list = apply(OwnerWidgetProvider.views(app(), store, true, widgetId)).findViewById(R.id.monitor_list);
    // The rows are rebuilt from the store's current reading and this widget's expanded rows to
    // turn the row id into a position; an unknown id runs past the end and throws JSONException.
    JSONArray rows = WidgetRows.rows(OwnerWidgetProvider.current(store), WidgetRowState.expanded(app(), widgetId));
    int position = 0;
    while (!rowId.equals(rows.getJSONObject(position).optString("id"))) position++;
    // Measured and laid out 1080 px wide and 100000 px tall so that every row gets a child view;
    // without layout the list has no children to click.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 100_000);
    // Converts the adapter position into a child index.
    View row = list.getChildAt(position - list.getFirstVisiblePosition());
    if (viewId == 0) list.performItemClick(row, position, position);
    else row.findViewById(viewId).performClick();
    idle();
  }

  /** Starts the monitor stand-in with the monitor JSON file, answering the given owner token. */
  static MonitorServer monitorServer(String token) throws Exception {
    return MonitorServer.start(Paths.get(System.getProperty("monitor.json")), token);
  }

  /** The monitor JSON file that the stand-in serves, as a reading taken now. */
  static JSONObject monitor() throws Exception {
    // checkedAt is set to now, so readings built from the file count as fresh, not stale.
    return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("monitor.json"))),
        StandardCharsets.UTF_8)).put("checkedAt", System.currentTimeMillis());
  }

  /** Stores the owner token and a reading projected from the monitor JSON, as a sync does. */
  static JSONObject connectWithReading() throws Exception {
    // finish is given the generation that connect returned, with an empty status message.
    String generation = WidgetStore.connect(app(), TOKEN);
    JSONObject reading = WidgetData.project(monitor(), System.currentTimeMillis());
    WidgetStore.finish(app(), generation, reading, "");
    return reading;
  }

  /** Calls a plugin method as the web side does; completes with "resolve {...}" or "reject message". */
  static CompletableFuture<String> call(Bridge bridge, String method, JSObject data) {
    CompletableFuture<String> answer = new CompletableFuture<>();
    // Each answer becomes one string so tests compare a single value; an answer that never comes
    // leaves the future open until the caller's timeout.
    bridge.callPluginMethod("OwnerWidget", method, data, new PluginCall.Answer() {
      @Override public void resolve(JSObject result) { answer.complete("resolve " + result); }
      @Override public void reject(String message) { answer.complete("reject " + message); }
    });
    return answer;
  }

  static String answer(Bridge bridge, String method, JSObject data) throws Exception {
    // Throws TimeoutException after 20 s if the plugin neither resolves nor rejects.
    return call(bridge, method, data).get(20, TimeUnit.SECONDS);
  }

  /** Waits, up to 20 s, for work that the app finishes on its own threads. */
  static void eventually(BooleanSupplier condition) throws InterruptedException {
    // The condition is tested once before any sleep, then every 50 ms, with the main looper idled
    // between checks so that work posted back from other threads runs.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (!condition.getAsBoolean()) {
      if (System.nanoTime() > deadline) throw new AssertionError("Condition not reached in 20 s");
      Thread.sleep(50);
      idle();
    }
  }
}
