/*
 * Runs one sign-in from launch to the redraw that follows it, and prints each widget's visible
 * text twice. print reads the store afresh each time and builds the Field monitor's large and
 * medium layouts from it. It takes the companion's view as the launcher last drew it, and dump
 * walks each view tree.
 */
package com.selbetro.lootsplit;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.MonitorServer;

/**
 * The start: runs the app under Robolectric, its host here. Starts the monitor stand-in and
 * MainActivity, places a Field monitor and a companion widget as a launcher places them, then
 * connects as the web side does, with the stand-in's owner token. Prints what each widget shows,
 * before and after the first reading.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  /**
   * Widget ids bound at placement; print fetches the companion's drawn view by its id.
   */
  static final int MONITOR = 1, COMPANION = 2;

  @Test public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The server stays open for the whole run, since connect fetches the first reading from it.
    try (MonitorServer server = Host.monitorServer(Host.TOKEN)) {
      ActivityController<MainActivity> main = Host.launch();
      Bridge bridge = main.get().getBridge();
      Host.place(OwnerWidgetProvider.class, MONITOR);
      Host.place(CompanionWidgetProvider.class, COMPANION);
      print(app, "Placed, signed out");
      System.out.println("\nconnect: " + Host.answer(bridge, "connect", new JSObject().put("token", Host.TOKEN)));
      // Closing waits out the plugin's worker, so the second print sees the redraw that follows
      // connect.
      Host.close(main);
      print(app, "After the first reading");
    }
  }

  static void print(Application app, String title) {
    // Queued main-looper work runs first, so broadcasts and redraws the app posted have landed
    // before the store is read.
    Host.idle();
    JSONObject store = WidgetStore.read(app);
    System.out.println("\n=== " + title + " ===\n--- Field monitor, large (250 x 260 dp) ---");
    dump(Host.apply(OwnerWidgetProvider.views(app, store, true, MONITOR)), "");
    System.out.println("--- Field monitor, medium with tiles (250 x 150 dp) ---");
    dump(Host.apply(OwnerWidgetProvider.medium(app, store, MONITOR, true)), "");
    System.out.println("--- Companion (4x1) ---");
    dump(Host.view(COMPANION), "");
  }

  static void dump(View view, String indent) {
    // Views that are not visible are skipped with all their children, as are empty texts, so only
    // what a user sees prints.
    if (view == null || view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text.length() > 0) System.out.println(indent + text.toString().replace("\n", "\n" + indent));
    } else if (view instanceof ListView) {
      // The list's rows as the views hand them to the launcher's list.
      ListView list = (ListView) view;
      for (int index = 0; index < list.getAdapter().getCount(); index++) {
        System.out.println(indent + "[row " + index + "]");
        // With no recycled view, getView builds each row anew; the row's text prints two spaces
        // deeper.
        dump(list.getAdapter().getView(index, null, list), indent + "  ");
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) dump(group.getChildAt(index), indent);
    }
  }
}
