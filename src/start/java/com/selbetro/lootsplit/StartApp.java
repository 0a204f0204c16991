package com.selbetro.lootsplit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MonitorServer;

/**
 * The start: runs the app under Robolectric, its host here. Starts the app under Robolectric, its host here: the monitor stand-in, MainActivity, a Field
 * monitor and a companion widget placed as a launcher places them, then the web side's connect
 * with the owner token. Prints what each widget shows, before and after the first reading.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  static final int MONITOR = 1, COMPANION = 2;

  @Test public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String token = System.getProperty("monitor.token");
    try (MonitorServer server = MonitorServer.start(Paths.get(System.getProperty("monitor.json")), token)) {
      Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
      place(app, OwnerWidgetProvider.class, MONITOR);
      place(app, CompanionWidgetProvider.class, COMPANION);
      print(app, "Placed, signed out");
      CompletableFuture<String> answer = new CompletableFuture<>();
      bridge.callPluginMethod("OwnerWidget", "connect", new JSObject().put("token", token),
          new PluginCall.Answer() {
            @Override public void resolve(JSObject data) { answer.complete("resolved " + data); }
            @Override public void reject(String message) { answer.complete("rejected: " + message); }
          });
      System.out.println("\nconnect " + answer.get(30, TimeUnit.SECONDS));
      // The plugin redraws the widgets once more after it answers.
      Thread.sleep(1000);
      print(app, "After the first reading");
    }
  }

  /** Binds a widget id to the provider and delivers the broadcasts that a launcher's host sends. */
  static void place(Application app, Class<?> provider, int id) {
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    ComponentName component = new ComponentName(app, provider);
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = component;
    shadowOf(manager).addInstalledProvider(info);
    shadowOf(manager).bindAppWidgetId(id, component);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void print(Application app, String title) {
    shadowOf(Looper.getMainLooper()).idle();
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    JSONObject store = WidgetStore.read(app);
    System.out.println("\n=== " + title + " ===\n--- Field monitor, large (250 x 260 dp) ---");
    dump(OwnerWidgetProvider.views(app, store, true, MONITOR).apply(app, new FrameLayout(app)), "");
    System.out.println("--- Field monitor, medium with tiles (250 x 150 dp) ---");
    dump(OwnerWidgetProvider.medium(app, store, MONITOR, true).apply(app, new FrameLayout(app)), "");
    System.out.println("--- Companion (4x1) ---");
    dump(shadowOf(manager).getViewFor(COMPANION), "");
  }

  static void dump(View view, String indent) {
    if (view == null || view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text.length() > 0) System.out.println(indent + text.toString().replace("\n", "\n" + indent));
    } else if (view instanceof ListView) {
      // The list's rows as the list adapter service hands them to the host.
      Context app = view.getContext();
      OwnerWidgetService.Factory rows = new OwnerWidgetService.Factory(
          app, WidgetStore.read(app).optString("generation"), MONITOR);
      rows.onCreate();
      for (int index = 0; index < rows.getCount(); index++) {
        System.out.println(indent + "[row " + index + "]");
        dump(rows.getViewAt(index).apply(app, (ViewGroup) view), indent + "  ");
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) dump(group.getChildAt(index), indent);
    }
  }
}
