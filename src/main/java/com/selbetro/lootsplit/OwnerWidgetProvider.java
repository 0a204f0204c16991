/*
 * Draws the owner home-screen widget from the JSON store that WidgetStore reads. render chooses by
 * widget size between the full list layout (views) and the compact medium layout. Both layouts
 * fill a shared status row through status and take their colours from statusColor and color. A
 * snapshot counts only while current accepts it, and statusColor turns a non-red reading yellow
 * after 35 minutes. onReceive routes manual refreshes, row taps and activity ticks; a row tap
 * either opens a destination or changes per-widget row state and re-renders that widget. The
 * lifecycle callbacks schedule or cancel the background job and the activity alarm, and drop
 * per-widget state when a widget is deleted.
 */
package com.selbetro.lootsplit;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OwnerWidgetProvider extends AppWidgetProvider {
  static final String OPEN = "lootsplit_owner_widget";
  /**
   * Action name passed to WidgetActions.pending wherever a control must lead to the sign-in
   * (Connect) screen instead of data.
   */
  static final String CONNECT = "connect";
  /**
   * Broadcast action handled in onReceive; it calls WidgetRefresh.request with true, where restart
   * passes false.
   */
  static final String REFRESH = "com.selbetro.lootsplit.WIDGET_REFRESH";
  /**
   * Action of the list's pending-intent template; onReceive hands it to rowTap, and each row adds
   * its own extras.
   */
  static final String ROW_TAP = "com.selbetro.lootsplit.WIDGET_ROW_TAP";
  /**
   * Extra key carrying the tapped row's key; rowTap reads it only when no destination extra is
   * present.
   */
  static final String ROW_ID = "lootsplit_widget_row";
  /**
   * 35 minutes is 2,100,000 ms. Past this age a non-red reading renders yellow, and restart
   * requests a new reading.
   */
  static final long STALE_AFTER_MILLIS = 35L * 60L * 1000L;
  /**
   * Order matches the counts array from WidgetRows.counts and the three count views: index 0
   * critical, 1 warning, 2 info.
   */
  static final String[] SEVERITIES = {"critical", "warning", "info"};
  /**
   * Before Android 12, a reported height of at least this (or an unknown height) selects the full
   * list layout.
   */
  static final int LARGE_MIN_HEIGHT = 260;
  /**
   * Medium heights from this value up to LARGE_MIN_HEIGHT show the tile row; anything shorter
   * shows status and one line only.
   */
  static final int TILES_MIN_HEIGHT = 150;

  /**
   * All instances of this provider on every host; renderAll and the list notification both rely on
   * it.
   */
  static int[] ids(Context context) {
    return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, OwnerWidgetProvider.class));
  }

  /**
   * Passes no options bundle, so on older Android each widget's height is read back from the
   * manager during render.
   */
  static void renderAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = ids(context);
    for (int id : ids) render(context, manager, id, null);
    // Companion widgets share the store, so they are redrawn in the same pass.
    CompanionWidgetProvider.renderAll(context);
    // Tell the list adapters their rows changed.
    manager.notifyAppWidgetViewDataChanged(ids(context), R.id.monitor_list);
    // Keep the activity alarm scheduled while widgets exist.
    WidgetRefresh.scheduleActivity(context);
  }

  /**
   * The stored disconnect note is added after a separator only when it is non-empty.
   */
  static String disconnectedLine(Context context) {
    String disconnectNote = WidgetStore.disconnectNote(context);
    return disconnectNote.isEmpty()
        ? "Not connected — tap Sign in"
        : "Not connected — tap Sign in · " + disconnectNote;
  }

  // The stored snapshot, only while signed in and checked within the last hour.
  static JSONObject current(JSONObject store) {
    JSONObject snapshot = store.optJSONObject("snapshot");
    // An empty token rejects the snapshot outright. A missing checkedAt reads as 0, so its age is
    // the whole epoch time and the check fails.
    if (!store.optString("token").isEmpty()
        && snapshot != null
        && System.currentTimeMillis() - snapshot.optLong("checkedAt") <= 3_600_000L) {
      return snapshot;
    }
    return null;
  }

  // Red stays red; any other colour older than STALE_AFTER_MILLIS renders
  // neutral yellow. The stored colour is untouched.
  static String statusColor(JSONObject snapshot) {
    // Uses the current clock; the two-argument form below takes an explicit time for the
    // comparison.
    return statusColor(snapshot, System.currentTimeMillis());
  }

  /**
   * Trace: green checked 40 minutes ago gives 2,400,000 > 2,100,000, so yellow. Green checked 10
   * minutes ago stays green. A missing statusColor and a null snapshot both give yellow. A fresh
   * value other than red or green is returned unchanged, and color() then draws it with the yellow
   * tone.
   */
  static String statusColor(JSONObject snapshot, long now) {
    if (snapshot == null) return "yellow";
    String color = snapshot.optString("statusColor", "yellow");
    if ("red".equals(color)) return "red";
    return now - snapshot.optLong("checkedAt") > STALE_AFTER_MILLIS
        ? "yellow" : color;
  }

  /**
   * Light themes get the darker set of three tones. Any value other than red or green, including
   * the empty string used for a neutral glyph, takes the third tone; dark themes delegate to
   * color(String).
   */
  static int color(String statusColor, boolean light) {
    if (light) {
      if ("red".equals(statusColor)) return Color.rgb(0x9d, 0x2a, 0x2a);
      if ("green".equals(statusColor)) return Color.rgb(0x15, 0x70, 0x3e);
      return Color.rgb(0x85, 0x5b, 0x08);
    }
    return color(statusColor);
  }

  /**
   * Dark-theme tones; as in the light branch, every unrecognised status falls through to the
   * yellow tone.
   */
  static int color(String statusColor) {
    if ("red".equals(statusColor)) return Color.rgb(0xf4, 0x72, 0x72);
    if ("green".equals(statusColor)) return Color.rgb(0x13, 0xf5, 0x80);
    return Color.rgb(0xee, 0xc7, 0x71);
  }

  /**
   * On Android 12+ the launcher receives all three layouts at once, keyed by minimum size, and
   * switches between them itself; options is ignored there. Older versions pick one layout here:
   * height 120 gives medium without tiles, 200 gives medium with tiles, and 300 or an unknown 0
   * gives the full list.
   */
  static void render(Context context, AppWidgetManager manager, int id, Bundle options) {
    JSONObject store = WidgetStore.read(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      Map<SizeF, RemoteViews> sizes = new HashMap<>();
      // Each entry is built once per render with the same store, so the three layouts always show
      // the same reading.
      sizes.put(new SizeF(250, 110), medium(context, store, id, false));
      sizes.put(new SizeF(250, TILES_MIN_HEIGHT), medium(context, store, id, true));
      sizes.put(new SizeF(250, LARGE_MIN_HEIGHT), views(context, store, true, id));
      manager.updateAppWidget(id, new RemoteViews(sizes));
    } else {
      // Before Android 12 the layout is picked from the reported height.
      Bundle resolved = options != null ? options : manager.getAppWidgetOptions(id);
      // A missing bundle or missing key yields 0, which falls through to the full layout below.
      int height = resolved == null ? 0 : resolved.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
      manager.updateAppWidget(id, height > 0 && height < LARGE_MIN_HEIGHT
          ? medium(context, store, id, height >= TILES_MIN_HEIGHT) : views(context, store, true, id));
    }
  }

  /**
   * Without a widget id, -1 is used, so the palette is looked up for id -1 and the row-tap request
   * code clamps to 230000.
   */
  static RemoteViews views(Context context, JSONObject store, boolean large) {
    return views(context, store, large, -1);
  }

  private static WidgetCharts.Palette palette(Context context, int id) {
    return WidgetCharts.Palette.of(WidgetAppearance.light(context, id));
  }

  // Font scales above 1.05 count as large text.
  static boolean largeFont(Context context) {
    return context.getResources().getConfiguration().fontScale > 1.05f;
  }

  /**
   * Fills the status row used by both layouts: check time, glyph, health word, optional since
   * line, severity counts and the tap targets. showSince lets the medium layout drop the since
   * line under large text.
   */
  private static void status(Context context, RemoteViews row, JSONObject store,
      JSONObject snapshot, int id, WidgetCharts.Palette palette, boolean showSince) {
    boolean light = palette.light;
    // UNAVAILABLE counts as signed in even with an empty token, so such a widget shows "AWAITING
    // CHECK" instead of a sign-in prompt.
    boolean signedIn = !store.optString("token").isEmpty() || store.optBoolean(WidgetStore.UNAVAILABLE);
    String refreshState = store.optString("message");
    // Only this exact message text counts as refreshing; any other non-empty message is shown as a
    // stale "LAST KNOWN STATUS".
    boolean refreshing = signedIn && "Refreshing…".equals(refreshState);
    String color = statusColor(snapshot);
    row.setTextColor(R.id.monitor_title, light ? palette.ink : palette.ok);
    row.setTextColor(R.id.monitor_checked, palette.muted);
    row.setTextViewText(R.id.monitor_checked,
        snapshot == null ? "—" : WidgetRows.clock(snapshot.optLong("checkedAt")));
    row.setContentDescription(R.id.monitor_checked, snapshot == null ? "No current reading"
        : (refreshState.isEmpty() ? "Checked " : "Last reading ")
            + WidgetData.time(snapshot.optLong("checkedAt")) + " · #" + snapshot.optLong("snapshotId"));
    // Without a reading, a signed-in widget still shows the yellow glyph because statusColor(null)
    // is yellow. Only a signed-out widget with no reading gets the empty-colour neutral glyph.
    boolean neutral = snapshot == null && !signedIn;
    glyph(row, R.id.monitor_glyph, neutral ? "" : color, light, false);

    // Precedence: refreshing first, then no reading (split by sign-in), then any message, and
    // finally the status text from WidgetRows.
    String health = refreshing ? "REFRESHING" : snapshot == null
        ? (signedIn ? "AWAITING CHECK" : "SIGN IN REQUIRED")
        : refreshState.isEmpty() ? WidgetRows.status(snapshot)
            : "LAST KNOWN STATUS";
    row.setTextViewText(R.id.monitor_health, health);
    row.setTextColor(R.id.monitor_health, color(color, light));
    int[] counts = WidgetRows.counts(snapshot);
    String since = since(snapshot);
    row.setViewVisibility(R.id.monitor_since, since.isEmpty() || !showSince ? View.GONE : View.VISIBLE);
    row.setTextViewText(R.id.monitor_since, since);
    row.setTextColor(R.id.monitor_since, palette.muted);
    row.setContentDescription(R.id.monitor_health,
        health + (since.isEmpty() ? "" : ", " + since)
            + (snapshot == null ? "" : ". " + counts[0] + " critical, " + counts[1] + " warning, " + counts[2] + " info"));

    int[] countIds = {R.id.monitor_count_crit, R.id.monitor_count_warn, R.id.monitor_count_info};
    String[] glyphs = {"✕", "!", "i"};
    int[] fills = {palette.crit, palette.warn, palette.info};
    row.setViewVisibility(R.id.monitor_counts, snapshot == null ? View.GONE : View.VISIBLE);
    // A zero count is dimmed by blending 55% toward the background. For example, channel 200 over
    // background 20 gives 200·0.45 + 20·0.55 = 101.
    for (int index = 0; index < 3; index++) {
      row.setTextViewText(countIds[index], glyphs[index] + counts[index]);
      row.setTextColor(countIds[index], counts[index] > 0 ? fills[index] : blend(fills[index], palette.background, 0.55f));
      row.setContentDescription(countIds[index], counts[index] + (index == 0 ? " critical" : index == 1 ? " warning" : " info")
          + ". Opens diagnostics showing " + SEVERITIES[index] + " items");
      // Each count opens diagnostics filtered to its severity, even at zero.
      if (snapshot != null) row.setOnClickPendingIntent(countIds[index],
          WidgetActions.pending(context, id, "diagnostics-" + SEVERITIES[index], false));
    }
    row.setTextColor(R.id.monitor_status_more, palette.muted);
    // Without a reading the status row opens Connect; otherwise diagnostics.
    row.setOnClickPendingIntent(R.id.monitor_status,
        WidgetActions.pending(context, id, snapshot == null ? CONNECT : "diagnostics", false));
    // Refresh is wired whether or not a reading exists, unlike the count taps, which need a
    // snapshot.
    row.setOnClickPendingIntent(R.id.monitor_refresh,
        WidgetActions.pending(context, id, "refresh", false));
  }

  /**
   * Mixes each RGB channel linearly and rounds; amount 0 returns the foreground and 1 returns the
   * background. The result is opaque because Color.rgb sets full alpha, so any input alpha is
   * dropped.
   */
  static int blend(int foreground, int background, float amount) {
    return Color.rgb(
        Math.round(Color.red(foreground) * (1 - amount) + Color.red(background) * amount),
        Math.round(Color.green(foreground) * (1 - amount) + Color.green(background) * amount),
        Math.round(Color.blue(foreground) * (1 - amount) + Color.blue(background) * amount));
  }

  // For critical or warning items: when the earliest item of the worst
  // severity started and how long it has been active. For a green reading:
  // how many checks passed.
  static String since(JSONObject snapshot) {
    // No reading gives an empty line, which status uses to hide the since view.
    if (snapshot == null) return "";
    long checkedAt = snapshot.optLong("checkedAt");
    // 3 is a sentinel above any counted rank; items with rank above 1 are skipped, so only ranks 0
    // and 1 can replace it.
    int worst = 3;
    long displayedStart = 0;
    for (JSONObject item : WidgetRows.attentionItems(snapshot)) {
      int rank = WidgetRows.rank(item.optString("severity"));
      if (rank > 1) continue;
      long startedAt = item.optLong("startedAt", 0);
      // A worse rank always resets the start, even to 0. An equal rank replaces it only with an
      // earlier positive start. Trace: rank 1 at 10:00, rank 0 at 10:30, rank 0 at 10:15 gives
      // worst 0 and start 10:15.
      if (rank < worst) {
        worst = rank;
        displayedStart = startedAt;
      } else if (rank == worst && startedAt > 0
          && (displayedStart == 0 || startedAt < displayedStart)) {
        displayedStart = startedAt;
      }
    }
    // If the worst items carry no start time, the line stays empty instead of falling back to the
    // passing-check count.
    if (worst <= 1) {
      return displayedStart > 0
          ? "since " + WidgetRows.clock(displayedStart) + " · active "
              + WidgetRows.duration(checkedAt - displayedStart)
          : "";
    }
    // Counts diagnostics entries whose colour is green; non-object entries are skipped.
    int passing = 0;
    JSONArray diagnostics = snapshot.optJSONArray("diagnostics");
    if (diagnostics != null) {
      for (int index = 0; index < diagnostics.length(); index++) {
        JSONObject row = diagnostics.optJSONObject(index);
        if (row != null && "green".equals(row.optString("color"))) passing++;
      }
    }
    // The count shows only when the stale-adjusted colour is green, so a green reading older than
    // 35 minutes shows nothing. For example, 1 gives "1 check passed" and 4 gives "4 checks
    // passed".
    return passing > 0 && "green".equals(statusColor(snapshot))
        ? passing + (passing == 1 ? " check passed" : " checks passed") : "";
  }

  /**
   * Builds the full layout: status row, a services line, the diagnostics list and the account and
   * logs buttons. Every colour comes from the per-widget palette.
   */
  static RemoteViews views(Context context, JSONObject store, boolean large, int id) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.owner_widget);
    WidgetCharts.Palette palette = palette(context, id);
    boolean light = palette.light;
    int text = palette.ink;
    int muted = palette.muted;
    int accent = light ? palette.ink : palette.ok;
    JSONObject snapshot = current(store);
    boolean signedIn = !store.optString("token").isEmpty() || store.optBoolean(WidgetStore.UNAVAILABLE);
    String refreshState = store.optString("message");
    String color = statusColor(snapshot);
    // Red after the staleness rule swaps the root background for the alert drawable; every other
    // state uses the plain palette colour.
    boolean alert = snapshot != null && "red".equals(color);
    if (alert) views.setInt(R.id.monitor_root, "setBackgroundResource", light ? R.drawable.monitor_background_alert_light : R.drawable.monitor_background_alert);
    else views.setInt(R.id.monitor_root, "setBackgroundColor", palette.background);
    for (int control : new int[] {R.id.monitor_open, R.id.monitor_refresh}) views.setTextColor(control, accent);
    views.setTextColor(R.id.monitor_identity, muted);
    status(context, views, store, snapshot, id, palette, true);

    String[] reason = WidgetRows.reason(snapshot);
    // Precedence: signed out gives the disconnect line, then any store message, then the
    // no-reading prompt, then the first reason string. When signed in with no message, the spoken
    // text uses the second reason string instead.
    String services = !signedIn ? disconnectedLine(context)
        : !refreshState.isEmpty() ? refreshState
        : snapshot == null ? "No current reading · tap Refresh" : reason[0];
    views.setTextViewText(R.id.monitor_services, services);
    views.setContentDescription(R.id.monitor_services, signedIn && refreshState.isEmpty()
        ? (snapshot == null ? "No current reading" : reason[1]) : services);
    // The ink colour is used only on the dark alert background; every other case is muted.
    views.setTextColor(R.id.monitor_services, alert && !light ? text : muted);

    // Expanded rows are kept per widget instance; keys no longer present are pruned.
    Set<String> expanded = WidgetRowState.prune(context, id, WidgetRows.rows(snapshot, WidgetRowState.expanded(context, id)));
    // Rows are built again with the pruned set so that expansion state matches what prune kept.
    // Without a reading, placeholder rows come from the store.
    JSONArray items = snapshot == null ? WidgetRows.placeholder(context, store) : WidgetRows.rows(snapshot, expanded);
    // On Android 12+ the rows are handed over inline. The view type count must cover every
    // distinct row layout rowView returns, or the builder rejects the items.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      RemoteViews.RemoteCollectionItems.Builder builder =
          new RemoteViews.RemoteCollectionItems.Builder().setViewTypeCount(OwnerWidgetService.VIEW_TYPES).setHasStableIds(false);
      for (int index = 0; index < items.length(); index++) {
        builder.addItem(index,
            OwnerWidgetService.rowView(context, items.optJSONObject(index), id, expanded));
      }
      views.setRemoteAdapter(R.id.monitor_list, builder.build());
    } else {
      // Widget id and generation go into the Intent URI so each widget and
      // each data generation binds its own service instance.
      Intent service = new Intent(context, OwnerWidgetService.class)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
          .putExtra("generation", store.optString("generation"));
      service.setData(Uri.parse("lootsplit-widget://collection/" + id + "/"
          + store.optString("generation", "empty")));
      views.setRemoteAdapter(R.id.monitor_list, service);
    }
    // The per-widget data URI keeps each widget's template a distinct PendingIntent. Rows supply
    // ROW_ID or a destination as fill-in extras.
    Intent rowTap = new Intent(context, OwnerWidgetProvider.class)
        .setAction(ROW_TAP).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .setData(Uri.parse("lootsplit-widget://collection-row/" + id))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 230000 + id, so widget 12 uses 230012. The template must be mutable on Android
    // 12+ so row fill-in extras can be merged into it.
    views.setPendingIntentTemplate(R.id.monitor_list, PendingIntent.getBroadcast(
        context, Math.max(0, id) + 230000, rowTap, PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)));

    // Shows the account name and snapshot number only when a current reading exists.
    views.setTextViewText(R.id.monitor_identity, snapshot == null ? "OWNER · SIGN IN"
        : "OWNER · " + snapshot.optString("name") + " · #" + snapshot.optLong("snapshotId"));
    views.setContentDescription(R.id.monitor_account, snapshot == null
        ? "Owner access. Open the widget's Connect screen" : "Owner access, " + snapshot.optString("name") + ". Open My account");
    views.setOnClickPendingIntent(R.id.monitor_account,
        WidgetActions.pending(context, id, snapshot == null ? CONNECT : "account", false));
    // Signed in, the button opens logs; signed out, it opens Connect.
    views.setTextViewText(R.id.monitor_open, signedIn ? "LOGS" : "SIGN IN");
    views.setContentDescription(R.id.monitor_open, signedIn
        ? "Open logs and reports" : "Sign in: open the widget's Connect screen in the app");
    views.setOnClickPendingIntent(R.id.monitor_open,
        WidgetActions.pending(context, id, signedIn ? "logs" : CONNECT, false));
    return views;
  }

  // The medium layout: status, one attention line and, when tall enough,
  // tiles for requests, plan usage and main runs.
  static RemoteViews medium(Context context, JSONObject store, int id, boolean showTiles) {
    return medium(context, store, id, showTiles, WidgetAppearance.light(context, id));
  }

  /**
   * Builds the compact layout: status row, one attention line, and optionally three tiles.
   * appLight selects the palette directly, so it need not match this widget's stored appearance.
   */
  static RemoteViews medium(Context context, JSONObject store, int id, boolean showTiles, boolean appLight) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.owner_widget_medium);
    WidgetCharts.Palette palette = WidgetCharts.Palette.of(appLight);
    boolean light = palette.light;
    JSONObject snapshot = current(store);
    boolean signedIn = !store.optString("token").isEmpty() || store.optBoolean(WidgetStore.UNAVAILABLE);
    String refreshState = store.optString("message");
    // Same alert rule as the full layout: red after the staleness check switches to the alert
    // drawable.
    if (snapshot != null && "red".equals(statusColor(snapshot))) views.setInt(R.id.monitor_root,
        "setBackgroundResource", light ? R.drawable.monitor_background_alert_light : R.drawable.monitor_background_alert);
    else views.setInt(R.id.monitor_root, "setBackgroundColor", palette.background);
    views.setTextColor(R.id.monitor_refresh, light ? palette.ink : palette.ok);

    boolean bigFont = largeFont(context);
    // Under large text the since line is hidden to leave room for the rest.
    status(context, views, store, snapshot, id, palette, !bigFont);

    // The first non-info attention item, or the latest resolved one.
    views.setInt(R.id.medium_item, "setBackgroundResource",
        light ? R.drawable.item_tile_light : R.drawable.item_tile_dark);
    // Takes the first non-info item in the order attentionItems returns; with none, the resolved
    // list is consulted below.
    JSONObject attention = null;
    for (JSONObject candidate : WidgetRows.attentionItems(snapshot)) {
      if (!"info".equals(candidate.optString("severity"))) {
        attention = candidate;
        break;
      }
    }
    String itemChip = "";
    int itemColor = palette.muted;
    String itemText = refreshState;
    if (snapshot == null) {
      itemText = !signedIn ? disconnectedLine(context)
          : !refreshState.isEmpty() ? refreshState : "No current reading · tap ↻";
    } else if (attention != null) {
      itemChip = WidgetRows.chip(attention.optString("severity"));
      itemColor = palette.severity(attention.optString("severity"));
      itemText = attention.optString("title") + " · " + attention.optString("meta");
    } else {
      // Only the first resolved item is shown. "lasted" appears only when it has a positive start;
      // for example, resolved 10:40 and started 10:10 gives a 30-minute duration.
      JSONObject collection = snapshot.optJSONObject("resolved");
      JSONArray items = collection == null ? null : collection.optJSONArray("items");
      JSONObject lead = items == null ? null : items.optJSONObject(0);
      if (lead != null) {
        itemChip = "✓";
        itemColor = palette.ok;
        itemText = lead.optString("component") + " · resolved "
            + WidgetRows.clock(lead.optLong("resolvedAt"))
            + (lead.optLong("startedAt") > 0 ? " · lasted "
                       + WidgetRows.duration(lead.optLong("resolvedAt") - lead.optLong("startedAt")) : "");
      } else {
        itemText = "No active problems";
        // The wording depends on whether the server reports resolutions at all.
        if (collection != null) {
          String state = collection.optString("state");
          if ("absent".equals(state)) itemText = "No active problems · recovery times need a server update";
          else if ("ready".equals(state)) itemText = "No active problems · none resolved in 24h";
        }
      }
    }
    views.setViewVisibility(R.id.medium_item_chip, itemChip.isEmpty() ? View.GONE : View.VISIBLE);
    views.setTextViewText(R.id.medium_item_chip, itemChip);
    views.setTextColor(R.id.medium_item_chip, itemColor);
    views.setTextViewText(R.id.medium_item_text, itemText);
    views.setTextColor(R.id.medium_item_text, palette.ink);
    views.setContentDescription(R.id.medium_item,
        (attention == null ? "" : WidgetRows.severityWord(attention.optString("severity")) + ": ") + itemText
            + (snapshot == null ? ". Open the widget's Connect screen" : ". Open diagnostics"));
    // Without a reading, the line leads to Connect; otherwise to diagnostics, matching the status
    // row.
    views.setOnClickPendingIntent(R.id.medium_item,
        WidgetActions.pending(context, id, snapshot == null ? CONNECT : "diagnostics", false));

    views.setViewVisibility(R.id.medium_tiles, showTiles ? View.VISIBLE : View.GONE);
    // When tiles are hidden, their contents are left unset; only the container's visibility
    // changes.
    if (!showTiles) return views;
    float density = context.getResources().getDisplayMetrics().density;
    // Tiles: requests, plan usage, main runs.
    int[] cells = {R.id.medium_tile_req, R.id.medium_tile_usage, R.id.medium_tile_main};
    for (int cell : cells) {
      views.setInt(cell, "setBackgroundResource", light ? R.drawable.item_tile_light : R.drawable.item_tile_dark);
    }
    for (int key : new int[] {R.id.medium_req_key, R.id.medium_usage_key, R.id.medium_main_key}) {
      views.setTextColor(key, palette.faint);
    }
    for (int note : new int[] {R.id.medium_req_note, R.id.medium_usage_note, R.id.medium_main_note}) {
      views.setTextColor(note, palette.muted);
    }
    for (int value : new int[] {R.id.medium_req_value, R.id.medium_usage_value}) {
      views.setTextColor(value, palette.ink);
    }

    // Requests and errors over 24 hours, with a sparkline when the series is ready.
    long[] traffic = WidgetRows.traffic(snapshot);
    String errorsState = snapshot == null ? "" : snapshot.optString("errorsState");
    SpannableStringBuilder reqReadout = new SpannableStringBuilder(
        traffic == null ? "—" : WidgetRows.compact(traffic[0]));
    if (traffic != null) {
      reqReadout.append(" ");
      int start = reqReadout.length();
      reqReadout.append(WidgetRows.compact(traffic[1]) + " err");
      reqReadout.setSpan(new ForegroundColorSpan(traffic[1] == 0 ? palette.muted
          : "warning".equals(errorsState) ? palette.warn : palette.crit), start, reqReadout.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    views.setTextViewText(R.id.medium_req_value, reqReadout);
    JSONObject series = snapshot == null ? null : snapshot.optJSONObject("series");
    // The sparkline is drawn only for a "ready" series. Otherwise a note explains why: no series
    // yet, "absent", or any other state. With no reading, the note is blank.
    boolean chartable = series != null && "ready".equals(series.optString("state"));
    views.setViewVisibility(R.id.medium_req_chart, chartable ? View.VISIBLE : View.GONE);
    // The request and error arrays go through longs, so non-numeric points reach the chart as
    // nulls in place.
    if (chartable) views.setImageViewBitmap(R.id.medium_req_chart,
        WidgetCharts.sparkline(longs(series.optJSONArray("requests")),
            longs(series.optJSONArray("errors")), 104, 26, density, palette));
    views.setTextViewText(R.id.medium_req_note, chartable || snapshot == null ? ""
        : series == null ? "chart after refresh"
            : "absent".equals(series.optString("state")) ? "chart: server update" : "chart unavailable");
    views.setViewVisibility(R.id.medium_req_note, chartable ? View.GONE : View.VISIBLE);
    views.setContentDescription(R.id.medium_tile_req, "Requests in the past 24 hours: "
        + (traffic == null ? "unavailable" : traffic[0] + ", errors " + traffic[1])
        + (chartable ? ". Chart per half-hour with errors on their own baseline" : ""));
    views.setOnClickPendingIntent(R.id.medium_tile_req,
        WidgetActions.pending(context, id, "logs", false));

    // Plan usage: the gauge with the highest percent, its bar, and a pace
    // strip for the elapsed share of the cycle.
    JSONObject usage = snapshot == null ? null : snapshot.optJSONObject("usage");
    JSONArray gauges = usage != null && "ready".equals(usage.optString("state")) ? usage.optJSONArray("gauges") : null;
    JSONObject top = null;
    // Picks the gauge with the highest numeric percent; entries without a numeric percent are
    // skipped, and ties keep the earlier gauge.
    if (gauges != null) for (int index = 0; index < gauges.length(); index++) {
      JSONObject candidate = gauges.optJSONObject(index);
      if (candidate != null && candidate.opt("percent") instanceof Number
          && (top == null || candidate.optDouble("percent") > top.optDouble("percent"))) top = candidate;
    }
    boolean usageHot = top != null && top.optBoolean("hot");
    SpannableStringBuilder usageReadout = new SpannableStringBuilder(top == null ? "—" : top.optString("text"));
    usageReadout.setSpan(new ForegroundColorSpan(usageHot ? palette.warn : palette.ink),
        0, usageReadout.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (top != null) {
      usageReadout.append(" ");
      int start = usageReadout.length();
      usageReadout.append(top.optString("label"));
      usageReadout.setSpan(new ForegroundColorSpan(palette.muted), start, usageReadout.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    views.setTextViewText(R.id.medium_usage_value, usageReadout);
    // Clamped to 0–100 and rounded: 123.4 gives 100, 67.5 gives 68, and -5 gives 0.
    int percent = top == null ? 0 : (int) Math.round(Math.min(100, Math.max(0, top.optDouble("percent"))));
    // The normal bar goes INVISIBLE rather than GONE, so it keeps its space while the hot bar is
    // shown or no gauge exists.
    views.setViewVisibility(R.id.medium_usage_bar, top != null && !usageHot ? View.VISIBLE : View.INVISIBLE);
    views.setViewVisibility(R.id.medium_usage_hot, usageHot ? View.VISIBLE : View.GONE);
    views.setProgressBar(R.id.medium_usage_bar, 100, percent, false);
    views.setProgressBar(R.id.medium_usage_hot, 100, percent, false);
    // A missing elapsed value reads as -1, which hides the pace note and is passed to paceStrip
    // unchanged.
    double elapsed = usage == null ? -1 : usage.optDouble("elapsed", -1);
    Bitmap strip = top == null ? null : WidgetCharts.paceStrip(elapsed);
    views.setViewVisibility(R.id.medium_usage_pace, strip == null ? View.GONE : View.VISIBLE);
    if (strip != null) {
      views.setImageViewBitmap(R.id.medium_usage_pace, strip);
      views.setInt(R.id.medium_usage_pace, "setColorFilter", palette.ink);
    }
    // With no gauge, the note says "unavailable" only when a usage block exists. With a gauge, the
    // pace text appears only for a known elapsed value and normal-size text.
    String usageNote = top == null
        ? (usage != null ? "unavailable" : "")
        : elapsed >= 0 && !bigFont ? "pace " + WidgetData.percent(elapsed) : "";
    views.setTextViewText(R.id.medium_usage_note, usageNote);
    views.setViewVisibility(R.id.medium_usage_note, top != null && (elapsed < 0 || bigFont)
        ? View.GONE : View.VISIBLE);
    views.setContentDescription(R.id.medium_tile_usage, top == null
        ? "Cloudflare plan usage unavailable"
        : "Highest plan usage this cycle: " + top.optString("label") + " " + top.optString("text")
            + (usageHot ? ", 80% or more" : "")
            + (elapsed >= 0 ? ". Cycle elapsed " + WidgetData.percent(elapsed) : ""));
    views.setOnClickPendingIntent(R.id.medium_tile_usage,
        WidgetActions.pending(context, id, "logs", false));

    // Main: up to five completed runs as pips, oldest first, plus a running pip.
    JSONArray mainRuns = snapshot == null ? null : snapshot.optJSONArray("mainRuns");
    JSONObject activity = snapshot == null ? null : snapshot.optJSONObject("activity");
    int running = activity != null && "ready".equals(activity.optString("state")) ? activity.optInt("active", 0) : 0;
    JSONArray pips = new JSONArray();
    if (mainRuns != null) {
      // Walks backwards over the first five runs; with seven runs, indices 4, 3, 2, 1, 0 are added
      // in that order. A non-object entry becomes an empty conclusion, and the running pip is
      // added last.
      for (int index = Math.min(mainRuns.length(), 5) - 1; index >= 0; index--) {
        pips.put(mainRuns.optJSONObject(index) == null ? "" : mainRuns.optJSONObject(index).optString("conclusion"));
      }
      if (running > 0) pips.put("running");
    }
    views.setTextViewText(R.id.medium_main_pips, mainRuns == null ? "—" : WidgetTiles.pips(pips, palette));
    // Without run data, the note text depends on the series state. With run data, it shows the
    // running count, or else the snapshot's commit.
    views.setTextViewText(R.id.medium_main_note, mainRuns == null
        ? (snapshot == null ? "" : series == null ? "after refresh"
            : "absent".equals(series.optString("state")) ? "server update" : "GitHub unavailable")
        : running > 0 ? running + " running" : "live " + snapshot.optString("commit"));
    views.setContentDescription(R.id.medium_tile_main, mainRuns == null ? "Main runs unavailable"
        : "Last " + Math.min(mainRuns.length(), 5) + " completed main runs"
            + (running > 0 ? ", " + running + " running" : "") + ". Open development activity");
    views.setOnClickPendingIntent(R.id.medium_tile_main,
        WidgetActions.pending(context, id, "activity", false));
    return views;
  }

  /**
   * Keeps positions: a non-numeric entry becomes null rather than being dropped, and a null array
   * returns null.
   */
  static Long[] longs(JSONArray array) {
    if (array == null) return null;
    Long[] numbers = new Long[array.length()];
    for (int index = 0; index < array.length(); index++) {
      Object value = array.opt(index);
      numbers[index] = value instanceof Number ? ((Number) value).longValue() : null;
    }
    return numbers;
  }

  /**
   * Sets a status glyph's box, symbol and text colour. foreground changes only the green case, to
   * a filled box with the inverted text colour. Any colour other than red, green or yellow gets
   * the empty box, "–" and a fixed colour pair.
   */
  static void glyph(RemoteViews views, int id, String color, boolean light, boolean foreground) {
    boolean red = "red".equals(color);
    boolean green = "green".equals(color);
    boolean yellow = "yellow".equals(color);
    views.setInt(id, "setBackgroundResource", red
        ? (light ? R.drawable.glyph_box_fail_light : R.drawable.glyph_box_fail)
        : green
        ? (foreground
        ? (light ? R.drawable.glyph_box_ok_filled_light : R.drawable.glyph_box_ok_filled)
        : (light ? R.drawable.glyph_box_ok_light : R.drawable.glyph_box_ok))
        : yellow ? (light ? R.drawable.glyph_box_warn_light : R.drawable.glyph_box_warn)
        : (light ? R.drawable.glyph_box_none_light : R.drawable.glyph_box_none));
    views.setTextViewText(id, red || green || yellow ? WidgetRows.glyph(color) : "–");
    views.setTextColor(id, red ? (light ? Color.rgb(247, 242, 228) : Color.rgb(11, 17, 14))
        : green && foreground ? (light ? Color.rgb(247, 242, 228) : Color.rgb(11, 17, 14))
        : red || green || yellow ? color(color, light)
        : light ? Color.rgb(32, 72, 51) : Color.rgb(177, 214, 193));
  }

  /**
   * The given ids are ignored; every owner and companion widget is redrawn and the job
   * rescheduled.
   */
  @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    renderAll(context);
    OwnerWidgetJob.schedule(context);
  }

  @Override public void onEnabled(Context context) { restart(context, this); }

  /**
   * Redraws and schedules first, so widgets show stored data even when no fetch follows. A
   * signed-out or UNAVAILABLE store stops here. For example, a reading 20 minutes old skips the
   * refresh and one 50 minutes old requests it.
   */
  static void restart(Context context, BroadcastReceiver receiver) {
    renderAll(context);
    OwnerWidgetJob.schedule(context);
    JSONObject store = WidgetStore.read(context);
    if (store.optString("token").isEmpty() || store.optBoolean(WidgetStore.UNAVAILABLE)) return;
    JSONObject snapshot = current(store);
    // Refresh only when there is no reading or it is stale.
    if (snapshot != null
        && System.currentTimeMillis() - snapshot.optLong("checkedAt") < STALE_AFTER_MILLIS) return;
    // Keep the receiver alive until the refresh completes.
    PendingResult fetch = receiver == null ? null : receiver.goAsync();
    WidgetRefresh.request(context, false, ok -> { if (fetch != null) fetch.finish(); });
  }

  @Override public void onAppWidgetOptionsChanged(
      Context context, AppWidgetManager manager, int id, Bundle options) {
    render(context, manager, id, options);
  }

  @Override public void onReceive(Context context, Intent intent) {
    // The base class first dispatches the standard widget broadcasts to onUpdate, onDeleted and
    // the other callbacks.
    super.onReceive(context, intent);
    if (REFRESH.equals(intent.getAction())) {
      PendingResult pending = goAsync();
      WidgetRefresh.request(context, true, ok -> pending.finish());
    } else if (ROW_TAP.equals(intent.getAction())) {
      rowTap(context, intent);
    } else if (WidgetRefresh.ACTIVITY_TICK.equals(intent.getAction())) {
      PendingResult pending = goAsync();
      // When activityTick returns false, the pending result is finished right away instead of
      // waiting for the callback.
      if (!WidgetRefresh.activityTick(context, ok -> pending.finish())) pending.finish();
    }
  }

  // Handles a list row press: rows with a destination open it; other rows
  // either set a range or toggle their expansion, then the widget re-renders.
  static void rowTap(Context context, Intent intent) {
    // Taps without a widget id are dropped.
    int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return;
    String destination = intent.getStringExtra(WidgetActions.DESTINATION);
    String key = intent.getStringExtra(ROW_ID);
    // A destination takes precedence over a key, so a row carrying both only opens.
    if (destination != null) {
      openRow(context, id, WidgetActions.rowAction(destination));
      return;
    }
    if (key == null || key.isEmpty()) return;
    // Keys starting with the RANGE prefix set the range; any other key toggles that row's
    // expansion.
    if (key.startsWith(WidgetRowState.RANGE)) {
      WidgetRowState.setRange(context, id, key);
    } else {
      WidgetRowState.toggle(context, id, key);
    }
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    render(context, manager, id, null);
    // Re-rendering alone refreshes the inline items on Android 12+; this notification makes the
    // older service-backed list reload its rows.
    manager.notifyAppWidgetViewDataChanged(id, R.id.monitor_list);
  }

  // Sends the row's action; on SDK 34+ background activity starts must be allowed explicitly.
  private static void openRow(Context context, int id, String action) {
    PendingIntent pending = WidgetActions.pending(context, id, action, false);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        pending.send(context, 0, null, null, null, null,
            ActivityOptions.makeBasic()
                .setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                .toBundle());
      } else {
        pending.send();
      }
    } catch (PendingIntent.CanceledException ignored) {}
  }

  /**
   * Drops the stored companion settings and row state for each removed widget so that reused ids
   * start clean.
   */
  @Override public void onDeleted(Context context, int[] ids) {
    for (int id : ids) {
      CompanionSettings.remove(context, id);
      WidgetRowState.remove(context, id);
    }
  }

  @Override public void onDisabled(Context context) {
    // The job and the alarm are cancelled only when no companion widgets remain either, since both
    // widget kinds use them.
    if (CompanionWidgetProvider.ids(context).length == 0) {
      OwnerWidgetJob.cancel(context);
      // The activity alarm goes with the last widget.
      WidgetRefresh.cancelActivity(context);
    }
  }
}
