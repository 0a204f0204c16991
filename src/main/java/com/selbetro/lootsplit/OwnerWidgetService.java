/*
 * Supplies the rows of a home-screen widget's collection list. The service hands each list a
 * factory bound to a generation string and a widget id. The factory loads rows from the widget
 * store only while that generation is still the stored one. rowView then turns each row object
 * into RemoteViews according to its "kind". The per-widget expanded set is read and pruned on each
 * refresh and decides line limits, chevrons, charts and buttons. Tapping an expandable row sends
 * its id, while other taps send a destination.
 */
package com.selbetro.lootsplit;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adapter for the structured log. Each row kind gets its own layout; unknown kinds and rows that
 * fail to build fall back to the text row rather than failing the list. */
public class OwnerWidgetService extends RemoteViewsService {

  /**
   * The generation comes from the intent's "generation" extra; a missing widget id becomes -1.
   */
  @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new Factory(getApplicationContext(), intent.getStringExtra("generation"),
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
  }

  /** Builds rows from the current record. When the stored generation no longer matches this
   * factory's generation, placeholder rows are shown instead. */
  static final class Factory implements RemoteViewsFactory {
    final Context context;
    final String generation;
    final int id;
    JSONArray rows = new JSONArray();
    Set<String> expanded = new HashSet<>();

    /**
     * With no widget id given, appearance and expansion state are looked up under id -1.
     */
    Factory(Context context, String generation) { this(context, generation, -1); }
    Factory(Context context, String generation, int id) {
      this.context = context; this.generation = generation; this.id = id;
    }
    @Override public void onCreate() { onDataSetChanged(); }
    @Override public void onDestroy() { rows = new JSONArray(); }
    /**
     * A record is used only when this factory's generation equals the stored one; a null
     * generation always gives a null record and so placeholder rows. Rows are first built with the
     * stored expanded ids so that WidgetRowState.prune can compare them against the current rows.
     * Its result becomes the expanded set for the second, final build.
     */
    @Override public void onDataSetChanged() {
      JSONObject store = WidgetStore.read(context);
      JSONObject record = generation != null && generation.equals(store.optString("generation"))
          ? OwnerWidgetProvider.current(store) : null;
      expanded = WidgetRowState.prune(context, id,
          WidgetRows.rows(record, WidgetRowState.expanded(context, id)));
      rows = record == null ? WidgetRows.placeholder(context, store)
          : WidgetRows.rows(record, expanded);
    }
    @Override public int getCount() { return rows.length(); }
    /**
     * The store is read again for every row, so a generation change after the last refresh shows
     * the first placeholder row instead of a stale row. An index past the end yields a null row,
     * which rowView draws as the loading row.
     */
    @Override public RemoteViews getViewAt(int index) {
      JSONObject store = WidgetStore.read(context);
      JSONObject row = rows.optJSONObject(index);
      if (generation == null || !generation.equals(store.optString("generation"))
          || OwnerWidgetProvider.current(store) == null) {
        row = WidgetRows.placeholder(context, store).optJSONObject(0);
      }
      return rowView(context, row, id, expanded);
    }
    /**
     * A null row makes rowView fall through to logRow, which shows "Loading…".
     */
    @Override public RemoteViews getLoadingView() { return rowView(context, null, id); }
    /**
     * Android requires this count to be at least the number of distinct layouts rowView can
     * return, counting both logRow layouts and the tile rows.
     */
    @Override public int getViewTypeCount() { return VIEW_TYPES; }
    /**
     * Ids are positions and not stable, so the host does not track a row across a change in its
     * position.
     */
    @Override public long getItemId(int index) { return index; }
    @Override public boolean hasStableIds() { return false; }
  }

  static final int VIEW_TYPES = 7;

  static RemoteViews rowView(Context context, JSONObject row, int appWidgetId) {
    return rowView(context, row, appWidgetId, false);
  }

  /**
   * The boolean becomes a one-element set holding the row's id; if it is false or the row is null,
   * the set is empty and the row is drawn collapsed.
   */
  static RemoteViews rowView(Context context, JSONObject row, int appWidgetId,
      boolean expanded) {
    HashSet<String> expandedRows = new HashSet<>();
    if (expanded && row != null) expandedRows.add(row.optString("id"));
    return rowView(context, row, appWidgetId, expandedRows);
  }

  static RemoteViews rowView(Context context, JSONObject row, int appWidgetId,
      Set<String> expandedRows) {
    boolean light = WidgetAppearance.light(context, appWidgetId);
    // A null row or a missing kind becomes "row", which matches no branch and reaches logRow.
    String kind = row == null ? "row" : row.optString("kind", "row");
    boolean expanded = row != null && expandedRows != null
        && expandedRows.contains(row.optString("id"));
    // Any exception from a kind-specific builder, such as bad chart or button data or a failing
    // tile row, is dropped here. The row is then redrawn by logRow with the same expanded flag.
    try {
      if ("section".equals(kind)) return section(context, row, light);
      if ("item".equals(kind)) return item(context, row, expanded, light);
      if ("strip".equals(kind)) return WidgetTiles.stripRow(context, row, appWidgetId, light);
      if ("tiles".equals(kind)) return WidgetTiles.tilesRow(context, row, appWidgetId, light);
      if ("resolved".equals(kind) || "note".equals(kind))
        return resolved(context, row, expanded, light);
    } catch (Exception ignored) {
    }
    return logRow(context, row, appWidgetId, expanded);
  }

  private static RemoteViews section(Context context, JSONObject row, boolean light) {
    RemoteViews views = new RemoteViews(context.getPackageName(),
        R.layout.owner_widget_section);
    WidgetCharts.Palette palette = WidgetCharts.Palette.of(light);
    views.setInt(R.id.widget_row, "setBackgroundColor", palette.background);
    // Locale.ROOT keeps the uppercasing the same on every device locale. The content description
    // below keeps the original case.
    views.setTextViewText(R.id.section_title,
        row.optString("title").toUpperCase(Locale.ROOT));
    views.setTextColor(R.id.section_title, palette.faint);
    views.setTextViewText(R.id.section_detail, row.optString("detail"));
    views.setTextColor(R.id.section_detail, palette.muted);
    // The detail is appended after a comma only when non-empty: title "Today" with detail "3 open"
    // reads "Today, 3 open".
    views.setContentDescription(R.id.widget_row, row.optString("title")
        + (row.optString("detail").isEmpty() ? "" : ", " + row.optString("detail")));
    return views;
  }

  private static RemoteViews item(Context context, JSONObject row, boolean expanded,
      boolean light) throws Exception {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.owner_widget_item);
    WidgetCharts.Palette palette = WidgetCharts.Palette.of(light);
    // A missing severity counts as "warning". Its color is used for the chip text and for the tag
    // background, and the tag text takes the background color.
    String severity = row.optString("severity", "warning");
    int color = palette.severity(severity);
    views.setInt(R.id.widget_row, "setBackgroundColor", palette.background);
    // Expanded rows get the outlined tile, and light mode picks the light variant of either tile.
    views.setInt(R.id.item_box, "setBackgroundResource",
        expanded ? light ? R.drawable.item_tile_outlined_light : R.drawable.item_tile_outlined_dark
            : light ? R.drawable.item_tile_light : R.drawable.item_tile_dark);
    views.setTextViewText(R.id.item_chip, WidgetRows.chip(severity));
    views.setTextColor(R.id.item_chip, color);
    views.setTextViewText(R.id.item_title, row.optString("title"));
    views.setTextColor(R.id.item_title, palette.ink);
    views.setInt(R.id.item_title, "setMaxLines", expanded ? 3 : 1);
    views.setTextViewText(R.id.item_tag, row.optString("tag", "ACTIVE"));
    views.setInt(R.id.item_tag, "setBackgroundColor", color);
    views.setTextColor(R.id.item_tag, palette.background);
    views.setTextViewText(R.id.item_meta, row.optString("meta"));
    views.setTextColor(R.id.item_meta, palette.muted);
    views.setInt(R.id.item_meta, "setMaxLines", expanded ? 3 : 1);
    views.setTextViewText(R.id.item_chevron, expanded ? "▴" : "▾");
    views.setTextColor(R.id.item_chevron, palette.muted);
    views.setViewVisibility(R.id.item_more, expanded ? View.VISIBLE : View.GONE);
    // Detail newlines become ". " so a screen reader pauses between lines. The final sentence
    // tells whether a tap expands or collapses the row.
    String accessibility = WidgetRows.severityWord(severity) + ", "
        + row.optString("tag", "ACTIVE").toLowerCase(Locale.ROOT) + ". "
        + row.optString("title") + ". " + row.optString("meta") + ". "
        + row.optString("detail").replace("\n", ". ")
        + (expanded ? " Expanded; tap to collapse." : " Tap to expand.");
    views.setContentDescription(R.id.widget_row, accessibility);
    // The fill-in extras merge into the widget's click template; this row sends its id under
    // ROW_ID.
    views.setOnClickFillInIntent(R.id.widget_row,
        new Intent().putExtra(OwnerWidgetProvider.ROW_ID, row.optString("id")));
    // Lines, next step, chart and buttons are filled only when expanded; collapsed rows hide
    // item_more instead.
    if (expanded) {
      views.setTextViewText(R.id.item_lines, row.optString("lines"));
      views.setTextColor(R.id.item_lines, palette.ink);
      views.setTextViewText(R.id.item_next, row.optString("next"));
      views.setTextColor(R.id.item_next, palette.muted);
      views.setViewVisibility(R.id.item_next,
          row.optString("next").isEmpty() ? View.GONE : View.VISIBLE);
      JSONArray chart = row.optJSONArray("chart");
      boolean hasChart = chart != null && chart.length() > 0;
      views.setViewVisibility(R.id.item_chart, hasChart ? View.VISIBLE : View.GONE);
      views.setViewVisibility(R.id.item_axis, hasChart ? View.VISIBLE : View.GONE);
      if (hasChart) {
        // Boxed Longs let non-numeric entries stay null. For example, [3, null, "x", 5] gives
        // values {3, null, null, 5}, a total of 8 and the text "3, not measured, not measured, 5".
        // JSON null arrives as JSONObject.NULL, which is not a Number.
        Long[] values = new Long[chart.length()];
        StringBuilder text = new StringBuilder();
        long total = 0;
        for (int i = 0; i < values.length; i++) {
          Object value = chart.opt(i);
          values[i] = value instanceof Number ? ((Number) value).longValue() : null;
          if (values[i] != null) total += values[i];
          text.append(i == 0 ? "" : ", ")
              .append(values[i] == null ? "not measured" : Long.toString(values[i]));
        }
        int chartWidth = 330;
        float density = context.getResources().getDisplayMetrics().density;
        views.setImageViewBitmap(R.id.item_chart, WidgetCharts.errorBars(values,
            chartWidth, 26, density, palette));
        views.setContentDescription(R.id.item_chart,
            "Errors per half-hour, last 6 hours, " + total + " in total: " + text);
        views.setTextColor(R.id.item_axis_start, palette.faint);
        views.setTextColor(R.id.item_axis_end, palette.faint);
      }
      JSONArray actions = row.optJSONArray("buttons");
      int[] buttons = { R.id.item_button1, R.id.item_button2, R.id.item_button3 };
      // With a large font only two slots can show; for three actions, slots 0 and 1 are visible
      // and slot 2 is hidden.
      int visibleLimit = OwnerWidgetProvider.largeFont(context) ? 2 : 3;
      for (int slot = 0; slot < buttons.length; slot++) {
        // Each action is a [label, key] array, and the key is mapped through rowAction to the
        // destination. Slots with no matching action are set to GONE on every bind, so buttons
        // from an earlier binding do not linger.
        JSONArray action = actions != null && slot < visibleLimit ? actions.optJSONArray(slot) : null;
        views.setViewVisibility(buttons[slot], action == null ? View.GONE : View.VISIBLE);
        if (action == null) continue;
        String destination = WidgetActions.rowAction(action.optString(1));
        views.setTextViewText(buttons[slot], action.optString(0));
        // Buttons use ink on light backgrounds and the ok color on dark ones.
        views.setTextColor(buttons[slot], light ? palette.ink : palette.ok);
        views.setContentDescription(buttons[slot],
            "Open " + WidgetActions.rowLabel(destination) + " in Lootsplitter");
        views.setOnClickFillInIntent(buttons[slot],
            new Intent().putExtra(WidgetActions.DESTINATION, destination));
      }
    }
    return views;
  }

  private static RemoteViews resolved(Context context, JSONObject row, boolean expanded,
      boolean light) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.owner_widget_resolved);
    WidgetCharts.Palette palette = WidgetCharts.Palette.of(light);
    // Notes share this layout but show no chevron or detail and add no expand hint. Their tap
    // opens their action only when one is given.
    boolean note = "note".equals(row.optString("kind"));
    String color = row.optString("color");
    views.setInt(R.id.widget_row, "setBackgroundColor", palette.background);
    views.setTextViewText(R.id.resolved_glyph, row.optString("glyph", "✓"));
    // Only "green", "yellow" and "red" get a status color; any other value, including none, uses
    // faint.
    views.setTextColor(R.id.resolved_glyph, "green".equals(color) ? palette.ok
        : "yellow".equals(color) ? palette.warn : "red".equals(color) ? palette.crit : palette.faint);
    views.setTextViewText(R.id.resolved_title, row.optString("title"));
    views.setTextColor(R.id.resolved_title, note ? palette.muted : palette.ink);
    views.setInt(R.id.resolved_title, "setMaxLines", expanded ? 3 : 1);
    views.setTextViewText(R.id.resolved_line, row.optString("line"));
    views.setTextColor(R.id.resolved_line, palette.muted);
    views.setViewVisibility(R.id.resolved_line,
        row.optString("line").isEmpty() ? View.GONE : View.VISIBLE);
    views.setViewVisibility(R.id.resolved_chevron, note ? View.GONE : View.VISIBLE);
    views.setTextViewText(R.id.resolved_chevron, expanded ? "▴" : "▾");
    views.setTextColor(R.id.resolved_chevron, palette.muted);
    // Detail is hidden for notes even when their id is in the expanded set.
    views.setViewVisibility(R.id.resolved_detail, expanded && !note ? View.VISIBLE : View.GONE);
    views.setTextViewText(R.id.resolved_detail, row.optString("detail"));
    views.setTextColor(R.id.resolved_detail, palette.muted);
    // An en dash glyph marks a retired row. For example, glyph "–", title "Old rule", no line,
    // collapsed gives "Retired: Old rule. Tap to expand."
    String prefix = note ? "" : "\u2013".equals(row.optString("glyph")) ? "Retired: " : "Resolved: ";
    views.setContentDescription(R.id.widget_row, prefix + row.optString("title")
        + (row.optString("line").isEmpty() ? "" : ", " + row.optString("line"))
        + (note ? "" : expanded ? ". " + row.optString("detail").replace("\n", ". ")
        + " Expanded; tap to collapse." : ". Tap to expand."));
    // A note with an empty action gets no fill-in intent from this row.
    if (note) {
      if (!row.optString("action").isEmpty()) {
        views.setOnClickFillInIntent(R.id.widget_row,
            new Intent().putExtra(WidgetActions.DESTINATION, row.optString("action")));
      }
    } else {
      views.setOnClickFillInIntent(R.id.widget_row,
          new Intent().putExtra(OwnerWidgetProvider.ROW_ID, row.optString("id")));
    }
    return views;
  }

  /** Builds one plain log row. Rows without an id open their action instead of expanding. */
  static RemoteViews logRow(Context context, JSONObject row, int appWidgetId, boolean expanded) {
    // Expanded rows use a separate layout, the one holding the widget_row_open button set below.
    RemoteViews views = new RemoteViews(context.getPackageName(),
        expanded ? R.layout.owner_widget_row_expanded : R.layout.owner_widget_row);
    boolean light = WidgetAppearance.light(context, appWidgetId);
    // These colors are fixed here rather than taken from the palette; in light mode ink and muted
    // are the same color.
    int ink = light ? Color.rgb(32, 72, 51) : Color.rgb(230, 248, 236);
    int muted = light ? Color.rgb(32, 72, 51) : Color.rgb(177, 214, 193);
    views.setInt(R.id.widget_row, "setBackgroundColor",
        light ? Color.rgb(247, 242, 228) : Color.rgb(7, 23, 18));
    String status = row == null ? "" : row.optString("color");
    // Only these three values count as a status; anything else is drawn with the glyph and status
    // word for "" in the muted color.
    boolean hasStatus = "red".equals(status) || "yellow".equals(status) || "green".equals(status);
    // A null row, from the loading view or an out-of-range index, shows a placeholder title and
    // detail, and tapping it goes to "connect".
    String title = row == null ? "Loading…" : row.optString("title");
    String detail = row == null ? "Dated owner information" : row.optString("detail");
    String time = row == null ? "" : row.optString("time");
    views.setTextViewText(R.id.widget_row_glyph, WidgetRows.glyph(hasStatus ? status : ""));
    views.setTextColor(R.id.widget_row_glyph,
        hasStatus ? OwnerWidgetProvider.color(status, light) : muted);
    views.setContentDescription(R.id.widget_row_glyph,
        WidgetRows.statusWord(hasStatus ? status : ""));
    views.setTextViewText(R.id.widget_row_title, title);
    views.setTextColor(R.id.widget_row_title, ink);
    views.setViewVisibility(R.id.widget_row_time, time.isEmpty() ? View.GONE : View.VISIBLE);
    views.setTextViewText(R.id.widget_row_time, time);
    views.setTextColor(R.id.widget_row_time, muted);
    views.setTextViewText(R.id.widget_row_detail,
        expanded ? detail : detail.replace("\n", " · "));
    views.setTextColor(R.id.widget_row_detail, muted);
    views.setTextColor(R.id.widget_row_chevron, muted);
    // An empty id hides the chevron, and the tap then sends the row's action as a destination
    // instead of a row id.
    String id = row == null ? "" : row.optString("id");
    String action = row == null ? "connect" : row.optString("action");
    views.setContentDescription(R.id.widget_row,
        (hasStatus ? WidgetRows.statusWord(status) + ". " : "") + title
        + (time.isEmpty() ? "" : ", " + time) + ". " + detail.replace("\n", ". ")
        + (id.isEmpty() ? "" : expanded ? " Expanded; tap to collapse." : " Tap to expand."));
    views.setViewVisibility(R.id.widget_row_chevron,
        id.isEmpty() ? View.GONE : View.VISIBLE);
    views.setOnClickFillInIntent(R.id.widget_row, id.isEmpty()
        ? new Intent().putExtra(WidgetActions.DESTINATION, action)
        : new Intent().putExtra(OwnerWidgetProvider.ROW_ID, id));
    // Only the expanded layout has the open button. Its label comes from rowLabel, so it reads
    // "OPEN " plus the label in capitals and a closing "›".
    if (expanded) {
      String label = WidgetActions.rowLabel(action);
      views.setTextViewText(R.id.widget_row_open, "OPEN " + label.toUpperCase(Locale.ROOT) + " ›");
      views.setTextColor(R.id.widget_row_open,
          light ? ink : Color.rgb(19, 245, 128));
      views.setContentDescription(R.id.widget_row_open, "Open " + label + " in Lootsplitter");
      views.setOnClickFillInIntent(R.id.widget_row_open,
          new Intent().putExtra(WidgetActions.DESTINATION, action));
    }
    return views;
  }
}
