/*
 * Builds and redraws the companion home-screen widget. renderAll reads the stored owner state and
 * each instance's settings, then hands them to views. views turns the owner's current projection
 * into a RemoteViews with a status light, two configurable text lines, an optional elapsed-time
 * chronometer, an optional chart strip and two configurable action buttons, each tap wired through
 * WidgetActions.pending with the widget id and an action name. The lifecycle callbacks redraw on
 * update and resize, drop per-widget settings on deletion, and start or cancel background refresh
 * work as widgets are added and removed.
 */
package com.selbetro.lootsplit;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanionWidgetProvider extends AppWidgetProvider {
    /**
     * Minimum reported widget width in dp at which the chart strip is shown; a width of 0 (not
     * known) also allows charts, see charts.
     */
    static final int CHARTS_MIN_WIDTH = 300;

    /**
     * Ids of every placed instance of this provider; the loops below simply do nothing when none
     * are placed.
     */
    static int[] ids(Context context) {
        return AppWidgetManager.getInstance(context)
            .getAppWidgetIds(new ComponentName(context, CompanionWidgetProvider.class));
    }

    /**
     * preserveLegacyDefaults runs before the loop so the settings read for each widget already
     * reflect it. Owner state is re-read per widget, so every instance is drawn from the store's
     * latest content. Width comes from each widget's current options, so chart visibility follows
     * resizing.
     */
    static void renderAll(Context context) {
        CompanionSettings.preserveLegacyDefaults(context);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : ids(context)) {
            JSONObject owner = WidgetStore.read(context);
            manager.updateAppWidget(id, views(
                context, owner, CompanionSettings.read(context, id), id, widthDp(manager.getAppWidgetOptions(id))
            ));
        }
    }

    /**
     * A null bundle or a missing key gives 0, which charts treats as unknown width and still shows
     * charts.
     */
    static int widthDp(Bundle options) {
        return options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
    }

    /**
     * Width 0 means charts depend only on the projection and the settings, not on size.
     */
    static RemoteViews views(Context context, JSONObject owner, JSONObject settings, int id) {
        return views(context, owner, settings, id, 0);
    }

    /**
     * projection is null until an owner reading exists, and most of the method branches on that.
     * With no projection both text lines prompt for sign-in or waiting and open connect; otherwise
     * each line shows the category chosen in settings "first" and "second", defaulting to task and
     * timer.
     */
    static RemoteViews views(Context context, JSONObject owner, JSONObject settings, int id, int width) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.companion_widget);
        JSONObject projection = OwnerWidgetProvider.current(owner);
        JSONObject timer = projection == null ? null : projection.optJSONObject("task");
        String theme = settings.optString("theme", "terminal");
        // "light" forces the light palette, "system" is light unless night mode is on, and any
        // other value, including the default "terminal", gives the dark palette.
        boolean light = "light".equals(theme) || (
            "system".equals(theme)
                && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    != Configuration.UI_MODE_NIGHT_YES
        );
        int ink = light ? Color.rgb(32, 53, 46) : Color.rgb(230, 248, 236);
        int muted = light ? Color.rgb(32, 53, 46) : Color.rgb(177, 214, 193);
        int accent = light ? Color.rgb(32, 72, 51) : Color.rgb(19, 245, 128);
        views.setInt(
            R.id.companion_root,
            "setBackgroundColor",
            light ? Color.rgb(247, 242, 228) : Color.rgb(7, 23, 18)
        );

        boolean tokenPresent = !owner.optString("token").isEmpty();
        boolean storageUnavailable = owner.optBoolean(WidgetStore.UNAVAILABLE);
        // unknown means no token and storage not flagged unavailable, so the owner has never
        // signed in; with storage unavailable the widget instead says it is awaiting a reading.
        boolean unknown = !tokenPresent && !storageUnavailable;
        String message = owner.optString("message");
        String accentColor = OwnerWidgetProvider.statusColor(projection);
        String first = settings.optString("first", "task");
        String second = settings.optString("second", "timer");
        long nowMs = System.currentTimeMillis();
        // Both activity flags require a projection, so a null projection always takes the sign-in
        // or awaiting branches below.
        boolean activityFirst = projection != null
            && "activity".equals(first);
        boolean activitySecond = projection != null && "activity".equals(second);
        JSONObject latest = WidgetRows.latestActivity(projection);
        if (activityFirst) {
            // unavailable is true when the event list exists but holds no latest event: the light
            // is drawn with an empty colour and described as no recent events. A missing list
            // gives a yellow light described as unavailable.
            boolean unavailable = latest == null
                && WidgetRows.activityEvents(projection) != null;
            OwnerWidgetProvider.glyph(
                views,
                R.id.companion_light,
                latest != null
                    ? WidgetRows.activityColor(latest)
                    : (unavailable ? "" : "yellow"),
                light,
                true
            );
            views.setContentDescription(R.id.companion_light, "GitHub activity: "
                + (latest != null
                    ? WidgetRows.activityWord(latest)
                    : (unavailable ? "no recent events" : "unavailable"))
                + "; open the activity list");
            views.setOnClickPendingIntent(
                R.id.companion_light,
                WidgetActions.pending(context, id, "activity", true)
            );
        } else {
            // Without a projection and without sign-in the light is blank and opens connect; in
            // every other case it shows the status colour and opens diagnostics.
            OwnerWidgetProvider.glyph(
                views,
                R.id.companion_light,
                projection == null && unknown ? "" : accentColor,
                light,
                true
            );
            views.setContentDescription(R.id.companion_light, projection == null && unknown
                ? "Owner sign-in needed. Open the widget's Connect screen"
                : WidgetRows.statusWord(accentColor) + " status; open diagnostics for the reason");
            views.setOnClickPendingIntent(
                R.id.companion_light,
                WidgetActions.pending(
                    context,
                    id,
                    projection == null && unknown
                        ? "connect"
                        : "diagnostics",
                    true
                )
            );
        }

        // The chronometer appears only when the matching slot is "timer" and the projection
        // carries a task object; timer is already null when projection is null.
        boolean showTimer = "timer".equals(first) && timer != null;
        boolean showTimerInSecond = "timer".equals(second) && timer != null;
        String warning = projection == null ? "" : projection.optString("warning");
        if (projection == null) {
            views.setTextViewText(
                R.id.companion_first,
                unknown ? "Owner sign-in needed" : "Awaiting owner reading"
            );
            views.setTextColor(R.id.companion_first, ink);
            // Not signed in shows the disconnected line; signed in but still waiting shows the
            // stored message, in yellow, or a refresh hint when there is none.
            String status = unknown
                ? OwnerWidgetProvider.disconnectedLine(context)
                : (message.isEmpty() ? "Tap Refresh to check now" : message);
            views.setTextViewText(R.id.companion_second, status);
            views.setTextColor(R.id.companion_second,
                (unknown || message.isEmpty()) ? muted : OwnerWidgetProvider.color("yellow", light));
            views.setOnClickPendingIntent(
                R.id.companion_first,
                WidgetActions.pending(context, id, "connect", true)
            );
            views.setOnClickPendingIntent(
                R.id.companion_second,
                WidgetActions.pending(context, id, "connect", true)
            );
            views.setContentDescription(
                R.id.companion_first,
                "OWNER \u00b7 SIGN IN. "
                    + (unknown ? "Owner sign-in needed" : "Awaiting owner reading")
            );
            views.setContentDescription(R.id.companion_second, status);
            // No projection means no task, so the chronometer is hidden.
            views.setViewVisibility(R.id.companion_timer, View.GONE);
        } else {
            if (activityFirst) {
                String firstText = latest != null
                    ? WidgetRows.activityLine(
                        latest,
                        nowMs,
                        WidgetRows.activityLive(projection, nowMs)
                    )
                    : WidgetRows.activityStatus(projection);
                views.setTextViewText(R.id.companion_first, firstText);
                // Ink when there is an event or at least an event list; yellow when the activity
                // data is missing altogether.
                views.setTextColor(R.id.companion_first,
                    latest != null || WidgetRows.activityEvents(projection) != null
                        ? ink
                        : OwnerWidgetProvider.color("yellow", light));
                views.setContentDescription(R.id.companion_first, "OWNER \u00b7 "
                    + projection.optString("name") + ". GitHub activity. "
                    + (latest != null
                        ? WidgetRows.activityWord(latest) + ": " + firstText
                            + ". At " + WidgetData.time(latest.optLong("at"))
                        : firstText));
                views.setOnClickPendingIntent(
                    R.id.companion_first,
                    WidgetActions.pending(context, id, "activity", true)
                );
            } else {
                String text = WidgetRows.category(projection, first);
                views.setTextViewText(R.id.companion_first, text);
                // severity is looked up only for the incident slot: empty means green, "critical"
                // means red, anything else yellow. The health slot uses the overall status colour
                // and every other slot uses ink.
                String severity = "incident".equals(first)
                    ? WidgetRows.incidentSeverity(projection)
                    : null;
                views.setTextColor(
                    R.id.companion_first,
                    "health".equals(first)
                        ? OwnerWidgetProvider.color(accentColor, light)
                        : (severity != null
                            ? OwnerWidgetProvider.color(
                                severity.isEmpty()
                                    ? "green"
                                    : ("critical".equals(severity)
                                        ? "red"
                                        : "yellow"),
                                light
                            )
                            : ink)
                );
                views.setContentDescription(
                    R.id.companion_first,
                    "OWNER \u00b7 " + projection.optString("name") + ". " + text
                );
                // WidgetRows.action picks the tap target that matches the chosen category.
                views.setOnClickPendingIntent(
                    R.id.companion_first,
                    WidgetActions.pending(
                        context,
                        id,
                        WidgetRows.action(first, projection),
                        true
                    )
                );
            }

            if (activitySecond) {
                String text;
                int textColor;
                String spoken;
                // With activity already in the first line, the second line shows the next event instead.
                JSONObject latestAny = activityFirst
                    ? WidgetRows.nextActivity(projection)
                    : WidgetRows.latestActivity(projection);
                // The activity subsystem's own check time wins when positive; a missing subsystem
                // or a checkedAt of 0 falls back to the projection's checkedAt.
                JSONObject subsystem = projection.optJSONObject("activity");
                long checkedAt = subsystem != null && subsystem.optLong("checkedAt") > 0L
                    ? subsystem.optLong("checkedAt")
                    : projection.optLong("checkedAt");
                // A stored message takes priority over event content and is shown in yellow,
                // except the in-progress "Refreshing…" message, which would otherwise hide the
                // events during every refresh.
                if (!message.isEmpty() && !"Refreshing\u2026".equals(message)) {
                    text = message + " \u00b7 as of " + WidgetRows.clock(checkedAt);
                    spoken = "Warning: " + message + ". GitHub activity as of "
                        + WidgetData.time(checkedAt);
                    textColor = OwnerWidgetProvider.color("yellow", light);
                } else if (latestAny != null) {
                    boolean live = WidgetRows.activityLive(projection, nowMs);
                    text = WidgetRows.glyph(WidgetRows.activityColor(latestAny)) + " "
                        + WidgetRows.activityLine(latestAny, nowMs, live);
                    spoken = WidgetRows.activityWord(latestAny) + ": "
                        + WidgetRows.activityLine(latestAny, nowMs, live)
                        + ". At " + WidgetData.time(latestAny.optLong("at"))
                        + ". GitHub activity checked " + WidgetData.time(checkedAt);
                    // Only a "fail" state turns the line red; other states stay muted.
                    textColor = "fail".equals(latestAny.optString("state"))
                        ? OwnerWidgetProvider.color("red", light)
                        : muted;
                } else {
                    // With events known, the text is either a plain checked-at line (activity
                    // already first) or the status alone; without events the status gets the check
                    // time appended and is shown in yellow.
                    boolean events = WidgetRows.activityEvents(projection) != null;
                    text = activityFirst && events
                        ? "GitHub activity \u00b7 checked " + WidgetRows.clock(checkedAt)
                        : WidgetRows.activityStatus(projection)
                            + (events ? "" : " \u00b7 " + WidgetRows.clock(checkedAt));
                    spoken = text
                        + ". Workflow runs and pull requests only; the development chat is not shown.";
                    textColor = events ? muted : OwnerWidgetProvider.color("yellow", light);
                }
                views.setTextViewText(R.id.companion_second, text);
                views.setTextColor(R.id.companion_second, textColor);
                views.setContentDescription(R.id.companion_second, spoken);
                views.setOnClickPendingIntent(
                    R.id.companion_second,
                    WidgetActions.pending(context, id, "activity", true)
                );
            } else {
                // A timer in the second slot with a non-empty warning shows the warning text
                // instead, still opening the task on tap.
                boolean timerWarning = showTimerInSecond && !warning.isEmpty();
                String secondText = timerWarning
                    ? warning
                    : WidgetRows.category(projection, second);
                // The warning slot also counts as a warning when the status colour is anything but
                // green, even with no warning text.
                boolean showsWarning = timerWarning
                    || ("warning".equals(second)
                        && (!warning.isEmpty()
                            || !"green".equals(projection.optString("statusColor"))));
                // "Last reading " is prefixed only when a stored message exists, marking the time
                // as the last successful reading.
                String observed = (message.isEmpty() ? "" : "Last reading ")
                    + WidgetRows.clock(projection.optLong("checkedAt"));
                views.setTextViewText(R.id.companion_second, secondText + " \u00b7 " + observed);
                views.setTextColor(
                    R.id.companion_second,
                    showsWarning ? OwnerWidgetProvider.color("yellow", light) : muted
                );
                views.setContentDescription(
                    R.id.companion_second,
                    (showsWarning ? "Warning: " : "")
                        + secondText
                        + ". As of " + WidgetData.time(projection.optLong("checkedAt"))
                );
                views.setOnClickPendingIntent(
                    R.id.companion_second,
                    WidgetActions.pending(
                        context,
                        id,
                        timerWarning
                            ? "task"
                            : WidgetRows.action(second, projection),
                        true
                    )
                );
            }

            views.setViewVisibility(
                R.id.companion_timer,
                showTimer || showTimerInSecond ? View.VISIBLE : View.GONE
            );
            if (showTimer || showTimerInSecond) {
                // setChronometer counts from a base on the elapsedRealtime clock, so the
                // wall-clock elapsed time is subtracted from the current realtime. Example:
                // started 90 s ago and still active gives base = elapsedRealtime() - 90000,
                // showing 01:30 and ticking. A positive completedAt freezes elapsed at completedAt
                // - startedAt with running false; Math.max clamps a start time in the future to
                // zero.
                long started = timer.optLong("startedAt");
                long finished = timer.optLong("completedAt", 0L);
                boolean running = finished == 0L
                    && timer.optBoolean("active");
                long end = finished > 0L ? finished : System.currentTimeMillis();
                long elapsed = Math.max(0L, end - started);
                long base = SystemClock.elapsedRealtime() - elapsed;
                views.setChronometer(R.id.companion_timer, base, "%s", running);
                views.setContentDescription(
                    R.id.companion_timer,
                    "Elapsed since " + WidgetData.time(started)
                );
                views.setTextColor(
                    R.id.companion_timer,
                    light ? ink : accent
                );
            }
        }

        // The timer tap is wired even when the chronometer is hidden, so the view always has a
        // task action.
        views.setOnClickPendingIntent(
            R.id.companion_timer,
            WidgetActions.pending(context, id, "task", true)
        );
        charts(context, views, projection, settings, width, light, id);

        // Slot 1 defaults to refresh and slot 2 to settings; each icon is tinted with the accent
        // colour and labelled by WidgetActions.label.
        for (int slot = 1; slot <= 2; slot++) {
            String action = settings.optString(
                "action" + slot,
                slot == 1 ? "refresh" : "settings"
            );
            int iconId = slot == 1 ? R.id.companion_action1 : R.id.companion_action2;
            views.setImageViewResource(iconId, icon(action));
            views.setInt(iconId, "setColorFilter", accent);
            views.setContentDescription(iconId, WidgetActions.label(action));
            views.setOnClickPendingIntent(
                iconId,
                WidgetActions.pending(context, id, action, true)
            );
        }
        return views;
    }

    /**
     * A null or unrecognised action, including "account", falls back to the account icon.
     */
    static int icon(String action) {
        switch (action == null ? "" : action) {
            case "task": return R.drawable.ic_widget_task;
            case "diagnostics":
                return R.drawable.ic_widget_diagnostics;
            case "website": return R.drawable.ic_widget_website;
            case "logs": return R.drawable.ic_widget_logs;
            case "report": return R.drawable.ic_widget_report;
            case "settings": return R.drawable.ic_widget_settings;
            case "refresh": return R.drawable.ic_widget_refresh;
            default: return R.drawable.ic_widget_account;
        }
    }

    /**
     * The strip needs a projection, charts enabled in settings, and an unknown or wide enough
     * width. Example: width 250 hides it, width 0 or 320 shows it. The sparkline appears only when
     * the series state is "ready".
     */
    private static void charts(
        Context context, RemoteViews views, JSONObject projection,
        JSONObject settings, int width, boolean light, int id
    ) {
        boolean visible = projection != null
            && CompanionSettings.showsCharts(settings)
            && (width == 0 || width >= CHARTS_MIN_WIDTH);
        views.setViewVisibility(R.id.companion_charts, visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        WidgetCharts.Palette palette = WidgetCharts.Palette.of(light);
        JSONObject series = projection.optJSONObject("series");
        boolean ready = series != null && "ready".equals(series.optString("state"));
        views.setViewVisibility(R.id.companion_spark, ready ? View.VISIBLE : View.GONE);
        if (ready) {
            // The sparkline is drawn at 64 by 24 scaled by screen density, so the bitmap matches
            // the device's pixels.
            views.setImageViewBitmap(R.id.companion_spark, WidgetCharts.sparkline(
                OwnerWidgetProvider.longs(series.optJSONArray("requests")),
                OwnerWidgetProvider.longs(series.optJSONArray("errors")),
                64f, 24f, context.getResources().getDisplayMetrics().density,
                palette.onBackground()
            ));
            long[] totals = WidgetRows.traffic(projection);
            views.setContentDescription(R.id.companion_spark,
                "Requests per half-hour, past 24 hours"
                    + (totals == null
                        ? ""
                        : ": " + totals[0] + " requests, " + totals[1] + " errors"));
        }
        JSONArray runs = projection.optJSONArray("mainRuns");
        JSONArray pips = new JSONArray();
        JSONObject activity = projection.optJSONObject("activity");
        // live counts active activity only when the activity subsystem is ready; otherwise it is 0
        // and no running pip is added.
        int live = activity != null && "ready".equals(activity.optString("state"))
            ? activity.optInt("active")
            : 0;
        if (runs != null) {
            // Takes the first four runs of mainRuns, or three when something is live, and adds
            // them from the highest index down to 0; a missing entry becomes an empty pip.
            // Example: five runs with live 1 adds indexes 2, 1, 0, then "running".
            for (int index = Math.min(runs.length(), live > 0 ? 3 : 4) - 1; index >= 0; index--) {
                pips.put(runs.optJSONObject(index) == null
                    ? ""
                    : runs.optJSONObject(index).optString("conclusion"));
            }
            if (live > 0) pips.put("running");
        }
        views.setTextViewText(
            R.id.companion_pips,
            runs == null ? "" : WidgetTiles.pips(pips, palette)
        );
        // The description strips brackets and quotes from the JSON text and turns commas into
        // spaces, so ["success","failure"] is read as "success failure".
        views.setContentDescription(R.id.companion_pips, runs == null
            ? "Main runs unavailable"
            : "Last main runs: " + pips.toString().replaceAll("[\\[\\]\"]", "")
                .replace(",", " ") + ". Open development activity");
        views.setOnClickPendingIntent(
            R.id.companion_charts,
            WidgetActions.pending(context, id, "activity", true)
        );
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The passed ids are ignored and every instance is redrawn; schedule then ensures the
        // periodic job, which it only creates when a token is stored.
        renderAll(context);
        OwnerWidgetJob.schedule(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(
        Context context, AppWidgetManager manager, int id, Bundle options
    ) {
        // A resize changes the width that decides chart visibility, so all instances are redrawn.
        renderAll(context);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Settings are removed per deleted id before the activity refresh is rescheduled.
        for (int id : ids) CompanionSettings.remove(context, id);
        WidgetRefresh.scheduleActivity(context);
    }

    @Override
    public void onEnabled(Context context) {
        OwnerWidgetProvider.restart(context, this);
    }

    @Override
    public void onDisabled(Context context) {
        // The periodic job also serves owner widgets, so it is cancelled only when none of those
        // remain either.
        WidgetRefresh.cancelActivity(context);
        if (OwnerWidgetProvider.ids(context).length == 0) OwnerWidgetJob.cancel(context);
    }
}
