/*
 * Checks the Field monitor's layouts against the stored state: signed out, with a reading and for
 * each status line. It then checks that every kind of list row builds a view of its own kind.
 * views builds the large layout and medium the medium one, with or without tiles. Both read the
 * store object passed in, and Host.apply inflates them as a launcher would.
 */
package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.app;
import static com.selbetro.lootsplit.Host.apply;
import static com.selbetro.lootsplit.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldMonitorTest {
  static final int ID = 3;

  @Before public void freshProcess() throws Exception {
    Host.fresh();
  }

  @Test public void signedOutLayoutsAskToSignIn() {
    Host.place(OwnerWidgetProvider.class, ID);
    // The placed widget's drawn view and the layouts built directly from the store must agree on
    // the sign-in prompt.
    assertEquals("SIGN IN REQUIRED", text(Host.view(ID), R.id.monitor_health));
    JSONObject store = WidgetStore.read(app());
    View large = apply(OwnerWidgetProvider.views(app(), store, true, ID));
    assertEquals("Not connected — tap Sign in", text(large, R.id.monitor_services));
    assertEquals("SIGN IN", text(large, R.id.monitor_open));
    assertEquals("OWNER · SIGN IN", text(large, R.id.monitor_identity));
    // Both medium variants show the same prompt; only the tiles row's visibility differs.
    for (boolean tiles : new boolean[] {false, true}) {
      View medium = apply(OwnerWidgetProvider.medium(app(), store, ID, tiles));
      assertEquals("SIGN IN REQUIRED", text(medium, R.id.monitor_health));
      assertEquals("Not connected — tap Sign in", text(medium, R.id.medium_item_text));
      assertEquals(tiles ? View.VISIBLE : View.GONE, medium.findViewById(R.id.medium_tiles).getVisibility());
    }
  }

  @Test public void aReadingShowsInEveryLayout() throws Exception {
    Host.connectWithReading();
    Host.place(OwnerWidgetProvider.class, ID);
    assertEquals("FAILURE", text(Host.view(ID), R.id.monitor_health));
    JSONObject store = WidgetStore.read(app());
    View large = apply(OwnerWidgetProvider.views(app(), store, true, ID));
    assertEquals("✕1", text(large, R.id.monitor_count_crit));
    assertEquals("!1", text(large, R.id.monitor_count_warn));
    assertTrue(text(large, R.id.monitor_since).startsWith("since "));
    assertTrue(text(large, R.id.monitor_services).startsWith("Worker execution errors · 37 errors in 24h"));
    assertEquals("OWNER · Field Owner · #40", text(large, R.id.monitor_identity));
    assertEquals("LOGS", text(large, R.id.monitor_open));
    // Without tiles the medium layout shows the first item's chip; with tiles it shows traffic,
    // usage and build pips.
    View small = apply(OwnerWidgetProvider.medium(app(), store, ID, false));
    assertEquals("✕ CRIT", text(small, R.id.medium_item_chip));
    View tiles = apply(OwnerWidgetProvider.medium(app(), store, ID, true));
    assertEquals("48.2k 37 err", text(tiles, R.id.medium_req_value));
    assertEquals("82% CPU", text(tiles, R.id.medium_usage_value));
    assertEquals("✓✕✓✓•", text(tiles, R.id.medium_main_pips));
    assertEquals("1 running", text(tiles, R.id.medium_main_note));
  }

  @Test public void statusLineFollowsTheStoredState() throws Exception {
    String generation = WidgetStore.connect(app(), Host.TOKEN);
    // An empty message with no reading reads as awaiting a check, and "Refreshing…" reads as
    // refreshing.
    WidgetStore.message(app(), generation, "");
    assertEquals("AWAITING CHECK", text(apply(OwnerWidgetProvider.views(app(), WidgetStore.read(app()), true)), R.id.monitor_health));
    WidgetStore.message(app(), generation, "Refreshing…");
    assertEquals("REFRESHING", text(apply(OwnerWidgetProvider.views(app(), WidgetStore.read(app()), true)), R.id.monitor_health));
    // A green reading older than 35 minutes is drawn as a yellow one.
    JSONObject green = WidgetData.project(Host.monitor(), System.currentTimeMillis())
        .put("statusColor", "green").put("checkedAt", System.currentTimeMillis() - 40 * 60_000L);
    // checkedAt 40 minutes ago is past the 35-minute limit, so the green reading is drawn with the
    // "!" glyph.
    WidgetStore.finish(app(), generation, green, "");
    View stale = apply(OwnerWidgetProvider.views(app(), WidgetStore.read(app()), true));
    assertEquals("!", text(stale, R.id.monitor_glyph));
  }

  @Test public void everyKindOfRowAppliesAsItself() throws Exception {
    JSONObject reading = Host.connectWithReading();
    // These ids are expanded, so the row list also holds the expanded forms of a diagnostic item,
    // a resolved item, the usage tiles and a task row.
    Set<String> expanded = new HashSet<>(Arrays.asList("diagnostic:Worker execution errors",
        "resolved:Cloud backups", WidgetTiles.USAGE, "Development"));
    // Each row kind maps to a view found only in that kind's layout; a row with no kind counts as
    // a plain row.
    Map<String, Integer> marks = new HashMap<>();
    marks.put("section", R.id.section_title);
    marks.put("item", R.id.item_chip);
    marks.put("resolved", R.id.resolved_glyph);
    // Note rows are marked by the resolved glyph view too.
    marks.put("note", R.id.resolved_glyph);
    marks.put("tiles", R.id.tile_root_a);
    marks.put("strip", R.id.strip_report);
    marks.put("row", R.id.widget_row_glyph);
    JSONArray rows = WidgetRows.rows(reading, expanded);
    Set<String> seen = new HashSet<>();
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.getJSONObject(index);
      String kind = row.optString("kind", "row");
      View view = apply(OwnerWidgetService.rowView(app(), row, ID, expanded));
      assertNotNull(kind + " " + row, view.findViewById(marks.get(kind)));
      // No row other than a plain row may carry the plain row's glyph, so a kind drawn with the
      // plain layout fails here.
      if (!"row".equals(kind)) assertNull(kind, view.findViewById(R.id.widget_row_glyph));
      seen.add(kind);
      if (row.optString("id").equals("diagnostic:Worker execution errors")) {
        assertEquals(View.VISIBLE, view.findViewById(R.id.item_chart).getVisibility());
        assertEquals("DIAGNOSTICS", text(view, R.id.item_button1));
      }
      if (row.optString("id").equals("Development")) assertEquals("OPEN TASK ›", text(view, R.id.widget_row_open));
      if (row.optString("id").startsWith("tiles:traffic")) {
        // The pace strip is part of the plan-usage gauges, which every other tile hides.
        assertEquals(view.findViewById(R.id.usage_gauges_a), view.findViewById(R.id.usage_pace_a).getParent());
        assertEquals(View.GONE, view.findViewById(R.id.usage_gauges_a).getVisibility());
      }
      if (row.optString("id").equals("tiles:usage")) {
        assertEquals(View.VISIBLE, view.findViewById(R.id.usage_gauges_a).getVisibility());
        assertEquals("82%", text(view, R.id.usage_value1_a));
      }
    }
    // Every kind in the map must have appeared at least once, so the reading must produce them
    // all.
    assertEquals(marks.keySet(), seen);
  }
}
