/*
 * Builds the display rows and one-line texts for an owner monitoring reading held in a JSONObject.
 * rows() assembles the full list in a fixed order: an attention section with active diagnostics
 * and the development warning sorted by severity, a recently resolved section, the at-a-glance
 * tiles, and then a "More" section of plain rows. It finishes with identify() so that every row
 * gets a unique id. The other static helpers turn the same reading into tile values, status words,
 * colours, glyphs, durations and compact counts. No state is kept between calls; clock() reads the
 * current time and the default time zone each time it runs.
 */
package com.selbetro.lootsplit;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members and no fields, so every result depends on the arguments plus, for
 * clock() and category(), the current time.
 */
final class WidgetRows {

    /**
     * The shortest overload chains to the longer ones with an empty colour and time, so every row
     * built this way carries all five keys.
     */
    static void add(JSONArray rows, String title, String detail, String action) throws Exception {
        add(rows, title, detail, action, "");
    }

    static void add(
            JSONArray rows,
            String title,
            String detail,
            String action,
            String color) throws Exception {
        add(rows, title, detail, action, color, "");
    }

    /**
     * Appends a plain row with no "kind" or "id". identify() later derives an id from its title.
     * id() can replace that id only immediately after this call, because id() edits whatever
     * element is last.
     */
    static void add(
            JSONArray rows,
            String title,
            String detail,
            String action,
            String color,
            String time) throws Exception {
        rows.put(new JSONObject()
                .put("title", title)
                .put("detail", detail)
                .put("action", action)
                .put("color", color)
                .put("time", time));
    }

    /**
     * Builds the same rows as the two-argument form, with no tiles marked expanded.
     */
    static JSONArray rows(JSONObject data) {
        return rows(data, Collections.<String>emptySet());
    }

    /**
     * An exception from any step stops the build, but the rows added so far are kept and still
     * pass through identify(). With null data the result is a single connect row.
     */
    static JSONArray rows(JSONObject data, Set<String> expanded) {
        JSONArray rows = new JSONArray();
        try {
            if (data == null) {
                add(rows, "No current owner reading",
                        "Sign in or tap Refresh. Backend logging continues independently.",
                        "connect");
                return identify(rows);
            }
            List<JSONObject> items = attentionItems(data);
            // Only non-info items count toward the header, though info items are still listed
            // below. For example, one critical and two info items give "Needs attention" with "1
            // active".
            int attention = 0;
            for (JSONObject item : items) {
                if (!"info".equals(item.optString("severity"))) attention++;
            }
            section(rows, "attention",
                    attention > 0 ? "Needs attention" : "Attention",
                    attention > 0 ? attention + " active" : "none active");
            // The "No active problems" note appears only when the list is completely empty. A list
            // with only info items gets the "none active" header but no note.
            if (items.isEmpty()) {
                note(rows, "attention:none", "\u2713", "green", "No active problems",
                        "All checks passed in this reading", "diagnostics");
            }
            for (JSONObject item : items) rows.put(item);
            resolvedRows(rows, data);
            section(rows, "glance", "At a glance", "");
            WidgetTiles.add(rows, data,
                    expanded == null ? Collections.<String>emptySet() : expanded);
            rows.put(WidgetTiles.strip(data));
            section(rows, "more", "More", "");
            more(rows, data);
        } catch (Exception error) {
            // Keep whatever rows were built before the failure.
        }
        return identify(rows);
    }

    /**
     * When there is no token and the unavailable flag is not set, the user is treated as signed
     * out, and any disconnect notice is prefixed followed by ". ". Otherwise the row says
     * connected but without a reading. Unlike rows(), this result does not pass through
     * identify().
     */
    static JSONArray placeholder(Context context, JSONObject data) {
        JSONArray rows = new JSONArray();
        try {
            if (data.optString("token").isEmpty()
                    && !data.optBoolean(WidgetStore.UNAVAILABLE)) {
                String notice = WidgetStore.disconnectNote(context);
                add(rows, "Not connected \u2014 tap Sign in", (notice.isEmpty() ? "" : notice + ". ")
                                + "Opens the app to connect your owner account. Backend logging continues independently.",
                        "connect");
            } else {
                add(rows, "No current owner reading",
                        "Connected. Tap Refresh to check now. Backend logging continues independently.",
                        "connect");
            }
        } catch (Exception error) {
            // Return whatever was added.
        }
        return rows;
    }

    /**
     * Section ids get the "section:" prefix, so they cannot collide with item ids built as
     * "diagnostic:", "resolved:" or "monitoring:".
     */
    private static void section(JSONArray rows, String id, String title, String detail)
            throws Exception {
        rows.put(new JSONObject()
                .put("kind", "section")
                .put("id", "section:" + id)
                .put("title", title)
                .put("detail", detail));
    }

    /**
     * A null action is stored as an empty string, which keeps the "action" key present; org.json's
     * put with a null value would remove the key instead.
     */
    static void note(JSONArray rows, String id, String glyph, String color,
            String title, String line, String action) throws Exception {
        rows.put(new JSONObject()
                .put("kind", "note").put("id", id)
                .put("glyph", glyph).put("color", color)
                .put("title", title).put("line", line)
                .put("action", action == null ? "" : action));
    }

    /** Stable ordering for incidents and diagnostic summaries. */
    static int rank(String severity) {
        // Lower numbers are more severe. The value is the sort key in attentionItems() and the
        // index into counts(), which drops rank 3.
        if ("critical".equals(severity)) return 0;
        if ("warning".equals(severity)) return 1;
        if ("info".equals(severity)) return 2;
        return 3; // resolved or unknown
    }

    static String chip(String severity) {
        // Anything other than critical or warning, including resolved or empty, gets the info
        // chip. incident() drops the first two characters (glyph and space), leaving "CRIT" or
        // "WARN".
        if ("critical".equals(severity)) return "\u2715 CRIT";
        if ("warning".equals(severity)) return "! WARN";
        return "i INFO";
    }

    static String severityWord(String severity) {
        // Any severity that is not recognised, including an empty one, is reported as "Resolved".
        if ("critical".equals(severity)) return "Critical";
        if ("warning".equals(severity)) return "Warning";
        if ("info".equals(severity)) return "Info";
        return "Resolved";
    }

    /** Compact elapsed duration: "<1m", "42m", "2h 5m", "3d 4h". */
    static String duration(long ms) {
        // Negative spans clamp to zero, and integer division truncates toward zero. For example,
        // 7,500,000 ms is 125 minutes, giving "2h 5m". 93,600,000 ms is 1,560 minutes, giving "1d
        // 2h". Leftover minutes are dropped once the span reaches a day.
        long minutes = Math.max(0, ms) / 60_000L;
        if (minutes < 1) return "<1m";
        if (minutes < 60) return minutes + "m";
        if (minutes < 1440) {
            return minutes / 60 + "h"
                    + (minutes % 60 == 0 ? "" : " " + (minutes % 60) + "m");
        }
        return minutes / 1440 + "d"
                + ((minutes % 1440) / 60 == 0 ? "" : " " + ((minutes % 1440) / 60) + "h");
    }

    /** First sentence of a symptom, capped at max characters. */
    private static String firstSentence(String text, int max) {
        // The cut is made only at a ". " after index 0, and it keeps the full stop. "Timeouts
        // rose. Retries failed." becomes "Timeouts rose.". Longer text is cut to max-1 characters
        // plus an ellipsis, so the result is never longer than max.
        int end = text.indexOf(". ");
        if (end > 0) text = text.substring(0, end + 1);
        return text.length() > max ? text.substring(0, max - 1) + "\u2026" : text;
    }

    /* [critical, warning, info] counts among attention items. Resolved rows never count. */
    static int[] counts(JSONObject data) {
        // The slots are indexed by rank(): 0 critical, 1 warning, 2 info. A missing or unknown
        // severity ranks 3 and is skipped.
        int[] counts = new int[3];
        for (JSONObject item : attentionItems(data)) {
            int rank = rank(item.optString("severity"));
            if (rank < 3) counts[rank]++;
        }
        return counts;
    }

    /** Every active problem, most severe first. */
    static List<JSONObject> attentionItems(JSONObject data) {
        List<JSONObject> items = new ArrayList<>();
        if (data == null) return items;
        // Reading time used as "now" for the active durations in item(), so the ages match the
        // reading rather than the device clock.
        long checkedAt = data.optLong("checkedAt");
        try {
            JSONArray diagnostics = data.optJSONArray("diagnostics");
            if (diagnostics != null) {
                for (int index = 0; index < diagnostics.length(); index++) {
                    JSONObject diagnostic = diagnostics.optJSONObject(index);
                    if (diagnostic == null) continue;
                    // An explicit "severity" field wins, and otherwise WidgetData.severity derives
                    // one. An empty result means the diagnostic is not a problem: it is skipped
                    // here and listed in the More section instead.
                    String severity = diagnostic.has("severity")
                            ? diagnostic.optString("severity")
                            : WidgetData.severity(diagnostic, "");
                    if (severity.isEmpty()) continue;
                    items.add(item(data, diagnostic, severity, checkedAt));
                }
            }
            String warning = data.optString("warning");
            if (!warning.isEmpty()) {
                // The development warning becomes a synthetic warning item. Its buttons lead to
                // the task rather than diagnostics, and it has no start time, so incident() shows
                // no duration for it.
                JSONArray buttons = new JSONArray()
                        .put(new JSONArray().put("TASK").put("task"))
                        .put(new JSONArray().put("HISTORY").put("logs"))
                        .put(new JSONArray().put("REPORT").put("report"));
                items.add(new JSONObject()
                        .put("kind", "item").put("id", "development-warning")
                        .put("title", "Development warning").put("color", "yellow")
                        .put("severity", "warning").put("tag", "ACTIVE")
                        .put("meta", warning).put("detail", warning)
                        .put("action", "task").put("time", "")
                        .put("lines", "Severity  Warning \u00b7 development telemetry is missing or late\n"
                                + warning)
                        .put("next", "").put("buttons", buttons));
            }
        } catch (Exception ignored) {
            // Keep whatever items were built before the failure.
        }
        // Collections.sort is stable, so items of equal rank keep their input order. The
        // development warning therefore follows any warning-level diagnostics. Unknown severities
        // sort last.
        Collections.sort(items, (a, b) -> rank(a.optString("severity"))
                - rank(b.optString("severity")));
        return items;
    }

    /**
     * Turns one diagnostic into an expandable attention row. It carries a meta line, a multi-line
     * "lines" block, a next-action line and three buttons, plus a chart for the worker-errors
     * component.
     */
    private static JSONObject item(JSONObject data, JSONObject diagnostic,
            String severity, long checkedAt) throws Exception {
        String component = diagnostic.optString("component");
        String symptom = diagnostic.optString("symptom");
        String action = diagnostic.optString("action");
        String state = diagnostic.optString("state");
        long started = diagnostic.optLong("firstOccurredAt", 0);
        long last = diagnostic.optLong("lastAt", 0);
        boolean info = "info".equals(severity);
        // Meta line: what is wrong and how long.
        String cause = !diagnostic.optString("brief").isEmpty()
                ? diagnostic.optString("brief") : firstSentence(symptom, 70);
        // Info items and items without a start time get only the cause. A started item reads, for
        // example, "cause · started 09:10 · 2h 5m".
        String meta = cause + (info || started <= 0 ? ""
                : " \u00b7 started " + clock(started) + " \u00b7 "
                        + duration(checkedAt - started));
        // For warnings, the state decides the wording: state "warning" means a problem that has
        // stopped, and anything else means a required check could not be verified. Critical items
        // note when the failure was retained rather than rechecked.
        String severityText = "critical".equals(severity)
                ? "Critical \u00b7 confirmed failure"
                + (diagnostic.optBoolean("retainedFailure")
                        ? " (not yet rechecked)" : "")
                : "warning".equals(severity)
                        ? ("warning".equals(state)
                                ? "Warning \u00b7 a recent problem that has stopped"
                                : "Warning \u00b7 cannot be verified now (a required check)")
                        : "Info \u00b7 coverage limit; never decides the status";
        // The label column is padded with spaces ("Severity  ", "Started   ", "Last      ") so the
        // values line up in a monospaced block.
        StringBuilder lines = new StringBuilder()
                .append("Severity  ").append(severityText);
        if (started > 0) {
            lines.append("\nStarted   ").append(clock(started)).append(" \u00b7 active ")
                    .append(duration(checkedAt - started)).append(" at this reading");
        }
        if (last > 0) {
            // The last time joins the Started line when there is one, and otherwise gets its own
            // Last line.
            lines.append(started > 0 ? " \u00b7 last " : "\nLast      ")
                    .append(clock(last));
        }
        // Rate evidence when both counters exist.
        Object failures = diagnostic.opt("errorCount");
        Object requests = diagnostic.opt("requestCount");
        // Rate evidence needs both counters to be numbers and a positive request count, which also
        // rules out division by zero.
        if (failures instanceof Number && requests instanceof Number
                && ((Number) requests).longValue() > 0) {
            long f = ((Number) failures).longValue();
            long r = ((Number) requests).longValue();
            lines.append("\nEvidence  ")
                    .append(NumberFormat.getIntegerInstance().format(f))
                    .append(" of ").append(NumberFormat.getIntegerInstance().format(r))
                    .append(" requests (")
                    .append(String.format(Locale.ROOT,
                            1000L * f / r < 1 ? "%.3f" : "%.1f",
                            100.0 * f / r)).append("%) in 24h");
        } else if (!diagnostic.optString("brief").isEmpty()) {
            lines.append("\nEvidence  ").append(diagnostic.optString("brief"));
        }
        if (!symptom.isEmpty()) lines.append("\nSymptom   ").append(symptom);
        if (!diagnostic.optString("impact").isEmpty()) {
            lines.append("\nImpact    ").append(diagnostic.optString("impact"));
        }
        JSONArray buttons = new JSONArray()
                .put(new JSONArray().put("DIAGNOSTICS").put("diagnostics"))
                .put(new JSONArray().put("HISTORY").put("logs"))
                .put(new JSONArray().put("REPORT").put("report"));
        // The id is "diagnostic:" plus the component. Two diagnostics with the same component are
        // told apart later by identify() ("#2" and so on).
        JSONObject row = new JSONObject()
                .put("kind", "item").put("id", "diagnostic:" + component)
                .put("title", component)
                .put("color", diagnostic.optString("color", "yellow"))
                .put("severity", severity)
                .put("tag", info ? "NOTE" : "ACTIVE")
                .put("meta", meta).put("detail", symptom + "\n" + action)
                .put("action", "diagnostics").put("time", clock(last))
                .put("startedAt", started).put("lines", lines.toString())
                .put("next", action.isEmpty() ? "" : "Action: " + action)
                .put("buttons", buttons);
        JSONObject series = data.optJSONObject("series");
        // Only the worker-errors row gets a chart, and only when the series is ready. The chart
        // holds the last 12 error samples. A 30-sample array contributes indexes 18 to 29, and
        // fewer than 12 contribute all of them.
        if ("Worker execution errors".equals(component) && series != null
                && "ready".equals(series.optString("state"))) {
            JSONArray values = series.optJSONArray("errors");
            JSONArray recent = new JSONArray();
            if (values != null) {
                for (int sample = Math.max(0, values.length() - 12);
                        sample < values.length(); sample++) {
                    recent.put(values.opt(sample));
                }
            }
            row.put("chart", recent);
        }
        return row;
    }

    /**
     * Always adds the section header, then one outcome. A missing object means a refresh is
     * pending, "absent" means the server lacks the feature, any other non-ready state shows the
     * error code, and ready lists the items.
     */
    private static void resolvedRows(JSONArray rows, JSONObject data) throws Exception {
        section(rows, "resolved", "Recently resolved", "24h");
        JSONObject resolved = data.optJSONObject("resolved");
        if (resolved == null) {
            note(rows, "resolved:refresh", "i", "", "Recovery times appear after the next refresh", "", "logs");
            return;
        }
        String state = resolved.optString("state");
        if ("absent".equals(state)) {
            note(rows, "resolved:update", "i", "", "Recovery times need a server update", "", "logs");
            return;
        }
        if (!"ready".equals(state)) {
            note(rows, "resolved:unavailable", "!", "yellow", "Recently resolved unavailable",
                    resolved.optString("errorCode"), "logs");
            return;
        }
        JSONArray items = resolved.optJSONArray("items");
        if (items == null || items.length() == 0) {
            note(rows, "resolved:none", "\u2022", "",
                    "No problems resolved in the last 24 hours", "", "logs");
        } else {
            for (int index = 0; index < items.length(); index++) {
                // getJSONObject throws on a non-object entry. That ends resolvedRows and, through
                // rows(), the rest of the build.
                JSONObject item = items.getJSONObject(index);
                // The line gets a start → end span with its duration when the start is known, and
                // otherwise "ended" plus the end time.
                long started = item.optLong("startedAt", 0), ended = item.optLong("resolvedAt", 0);
                // A "retired" resolution gets a dash glyph and no colour. Every other resolution
                // gets a check mark and green.
                boolean closed = "retired".equals(item.optString("resolution"));
                String line = (started > 0
                        ? clock(started) + " \u2192 " + clock(ended) + " \u00b7 "
                                + duration(ended - started)
                        : "ended " + clock(ended))
                        + " \u00b7 " + (closed ? "retired" : "resolved");
                StringBuilder detail = new StringBuilder()
                        .append(severityWord(item.optString("severity")))
                        .append(" until ").append(clock(ended));
                if (!item.optString("symptom").isEmpty()) {
                    detail.append("\n").append(item.optString("symptom"));
                }
                if (!item.optString("impact").isEmpty()) {
                    detail.append("\n").append(item.optString("impact"));
                }
                JSONArray history = item.optJSONArray("history");
                if (history != null) {
                    for (int event = 0; event < history.length(); event++) {
                        JSONObject status = history.optJSONObject(event);
                        // History entries without a positive "at" are skipped, so every listed
                        // event has a time.
                        if (status == null || status.optLong("at") <= 0) continue;
                        detail.append("\n").append(clock(status.optLong("at"))).append(" ")
                                .append(glyph(status.optString("color"))).append(" ")
                                .append(status.optString("symptom"));
                    }
                }
                rows.put(new JSONObject()
                        .put("kind", "resolved")
                        .put("id", "resolved:" + item.optString("component"))
                        .put("glyph", closed ? "\u2013" : "\u2713")
                        .put("color", closed ? "" : "green")
                        .put("title", item.optString("component"))
                        .put("line", line)
                        .put("detail", detail.toString())
                        .put("action", "logs"));
            }
        }
        // Note recoveries left out of the list and an incomplete scan.
        int total = resolved.optInt("total", 0);
        // "total" is counted by the server and may exceed the listed items. With total 7 and 5
        // shown, the note reads "2 more resolved in 24h". A missing total defaults to 0, so no
        // note appears.
        int shown = items == null ? 0 : items.length();
        if (total > shown) {
            note(rows, "resolved:more", "+", "", (total - shown) + " more resolved in 24h", "open history", "logs");
        }
        // "complete" defaults to true, so a reading without the key adds no partial-scan note.
        if (!resolved.optBoolean("complete", true)) {
            note(rows, "resolved:partial", "i", "",
                    "Older recoveries in the window were not scanned", "open history", "logs");
        }
    }

    /**
     * Appends the fixed More rows in display order: development task, monitoring entries, daily
     * report, traffic, plan usage, app statistics, diagnostics that are not problems, builds, the
     * snapshot row, and the history link.
     */
    private static void more(JSONArray rows, JSONObject data) throws Exception {
        JSONObject task = data.optJSONObject("task");
        add(rows, "Development",
                task != null && task.optBoolean("active")
                        ? task.optString("title") + " \u00b7 " + task.optString("state")
                                + "\n" + task.optString("phase") + ": "
                                + task.optString("progress")
                        : "No development task active"
                                + lastTask(task, " \u00b7 last: "),
                "task");
        JSONArray entries = data.optJSONArray("recentEntries");
        // With no recent entries, a single fallback row shows the "log" text.
        if (entries == null || entries.length() == 0) {
            add(rows, "Latest monitoring entry",
                    data.optString("log", "No scheduled entry yet"), "logs");
        } else {
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                add(rows, "Monitoring", entry.optString("summary"), "logs", "",
                        clock(entry.optLong("observedAt")));
                // The id is keyed by timestamp so rows with identical summaries stay distinct. Two
                // entries with the same observedAt are still separated by identify().
                id(rows, "monitoring:" + entry.optLong("observedAt"));
            }
        }
        add(rows, "Daily report", data.optString("report", "No daily report yet"), "report");
        add(rows, "Cloudflare traffic \u00b7 past 24h",
                data.optString("traffic") + data.optString("trafficTime"), "logs");
        usageRows(rows, data.optJSONObject("usage"));
        add(rows, "App statistics",
                data.optString("games") + "\nBackups "
                        + data.optString("backups") + data.optString("gamesTime"),
                "logs");
        JSONArray diagnostics = data.optJSONArray("diagnostics");
        if (diagnostics != null) {
            for (int index = 0; index < diagnostics.length(); index++) {
                JSONObject diagnostic = diagnostics.getJSONObject(index);
                String severity = diagnostic.has("severity")
                        ? diagnostic.optString("severity") : WidgetData.severity(diagnostic, "");
                // This is the inverse of the filter in attentionItems(). Diagnostics with a
                // severity appear in the attention section, and those without one are listed here
                // as plain coloured rows.
                if (!severity.isEmpty()) continue;
                add(rows, diagnostic.optString("component"),
                        diagnostic.optString("symptom") + "\n"
                                + diagnostic.optString("action"),
                        "diagnostics", diagnostic.optString("color", "yellow"),
                        clock(diagnostic.optLong("lastAt", 0)));
                id(rows, "diagnostic:" + diagnostic.optString("component"));
            }
        }
        add(rows, "Builds and deployments",
                data.optString("development") + "\n"
                        + data.optString("deployment") + data.optString("developmentTime"),
                "task");
        String reason = data.optString("reused");
        // The "reused" reason, when present, explains that the provider figures come from an
        // earlier reading.
        add(rows, "Shared snapshot " + data.optLong("snapshotId"),
                "Data collected " + WidgetData.time(data.optLong("checkedAt"))
                        + ". Android delivery may be delayed. Web "
                        + data.optString("commit")
                        + (reason.isEmpty() ? "" : "\nReused provider reading: "
                                + reason + " (the live read was slow)"),
                "diagnostics", "",
                clock(data.optLong("checkedAt")));
        // Gives the snapshot row a fixed id; without this, its id would come from a title that
        // changes with each snapshot number.
        id(rows, "snapshot");
        add(rows, "Full history, search and export",
                "Open private monitoring logs and detailed reports in Lootsplitter.",
                "logs");
    }

    /**
     * Overwrites the id of the last row, so it must follow the add it refers to. On an empty
     * array, getJSONObject(-1) throws.
     */
    private static void id(JSONArray rows, String value) throws Exception {
        rows.getJSONObject(rows.length() - 1).put("id", value);
    }

    /**
     * Edits the rows in place and returns the same array. The first row with a given base keeps
     * it, and later ones get "#n" suffixes: three rows with base "a" become "a", "a#2" and "a#3".
     */
    static JSONArray identify(JSONArray source) {
        Map<String, Integer> seen = new HashMap<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject row = source.optJSONObject(index);
            if (row == null) continue;
            String base = row.optString("id");
            // Rows without an id fall back to their title, so plain rows with the same title are
            // numbered too.
            if (base.isEmpty()) base = row.optString("title");
            Integer count = seen.get(base);
            seen.put(base, count == null ? 1 : count + 1);
            try {
                row.put("id", count == null ? base : base + "#" + (count + 1));
            } catch (Exception ignored) {
            }
        }
        return source;
    }

    static void usageRows(JSONArray rows, JSONObject usage) throws Exception {
        // A missing usage object still yields one row, so the usage position in the list is never
        // empty.
        if (usage == null) {
            add(rows, "Cloudflare plan usage", "Unavailable in this reading \u00b7 tap Refresh",
                    "logs");
            return;
        }
        // When the state is not ready, the server's reason is shown, or a default text if the
        // reason is missing.
        boolean ready = "ready".equals(usage.optString("state"));
        add(rows, "Cloudflare plan usage",
                ready ? usage.optString("summary") : usage.optString("reason",
                        "Cloudflare usage unavailable"),
                "logs", "", clock(usage.optLong("checkedAt", 0)));
        JSONArray details = usage.optJSONArray("rows");
        // Per-line detail rows are added only for a ready reading, and null entries are skipped. A
        // detail's own id, when given, replaces the title-based one.
        if (ready && details != null) {
            for (int index = 0; index < details.length(); index++) {
                JSONObject detail = details.optJSONObject(index);
                if (detail == null) continue;
                add(rows, detail.optString("title"), detail.optString("detail"),
                        "logs", detail.optString("color"));
                if (!detail.optString("id").isEmpty()) {
                    id(rows, detail.optString("id"));
                }
            }
        }
    }

    /** Red rows first, then yellow, then the rest, when any row needs attention. */
    static JSONArray attentionFirst(JSONArray source) {
        // When no row is red or yellow, the original array is returned unchanged.
        if (attention(source) == 0) return source;
        JSONArray result = new JSONArray();
        // Three passes over the source: red rows, then yellow, then everything else (null marks
        // the last group). Each group keeps its original order, and null rows are dropped from the
        // result.
        String[] wanted = new String[] { "red", "yellow", null };
        for (String color : wanted) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject row = source.optJSONObject(index);
                if (row == null) continue;
                String rowColor = row.optString("color");
                boolean matches = color == null
                        ? !"red".equals(rowColor) && !"yellow".equals(rowColor)
                        : color.equals(rowColor);
                if (matches) result.put(row);
            }
        }
        return result;
    }

    /** Number of red and yellow rows. */
    static int attention(JSONArray rows) {
        int count = 0;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            // Null rows count as having no colour.
            String color = row == null ? "" : row.optString("color");
            if ("red".equals(color) || "yellow".equals(color)) count++;
        }
        return count;
    }

    /** True when any row is red. */
    static boolean anyRed(JSONArray rows) {
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && "red".equals(row.optString("color"))) return true;
        }
        return false;
    }

    static String glyph(String color) {
        // Maps a colour to the glyph shown beside a row; unknown or empty colours get a bullet.
        if ("red".equals(color)) return "\u2715";
        if ("green".equals(color)) return "\u2713";
        if ("yellow".equals(color)) return "!";
        return "\u2022";
    }

    static String statusWord(String color) {
        // Unknown or empty colours are described as "Information".
        if ("red".equals(color)) return "Failure";
        if ("green".equals(color)) return "Healthy";
        if ("yellow".equals(color)) return "Needs attention";
        return "Information";
    }

    static String clock(long value) {
        // Zero and negative times give an empty string, which lets callers pass missing timestamps
        // straight through.
        if (value <= 0) return "";
        Calendar target = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        target.setTimeInMillis(value);
        // Same-day times, compared by year and day of year in the default time zone, show only the
        // short local time. Other days are formatted by WidgetData.time.
        return target.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && target.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                ? DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(value))
                : WidgetData.time(value);
    }

    /**
     * The pattern is anchored at both ends, so any extra text before or after the sentence makes
     * the match fail.
     */
    private static final Pattern TRAFFIC = Pattern.compile(
            "^(.+) requests / (.+) errors$");

    /**
     * The numbers inside the backend's "{requests} requests / {errors} errors"
     * sentence, or null when they cannot be trusted to be exactly that.
     */
    static long[] traffic(JSONObject data) {
        // Null data is matched against an empty string, which cannot match, so the result is null.
        Matcher match = TRAFFIC.matcher(
                data == null ? "" : data.optString("traffic"));
        if (!match.matches()) return null;
        // Separators are removed by keeping only digits: "1,234 requests / 5 errors" gives 1234
        // and 5.
        String requests = match.group(1).replaceAll("[^0-9]", "");
        String errors = match.group(2).replaceAll("[^0-9]", "");
        // Sixteen digits always fit in a long.
        if (requests.isEmpty() || errors.isEmpty()
                || requests.length() > 16 || errors.length() > 16) return null;
        return new long[] { Long.parseLong(requests), Long.parseLong(errors) };
    }

    /** Short form of a count: 999, 1.2k, 34M, 1B. */
    static String compact(long value) {
        // Values below 1,000, including negatives, are returned as plain digits.
        if (value < 1_000) return Long.toString(value);
        double scaled;
        String unit;
        if (value < 1_000_000) { scaled = value / 1e3; unit = "k"; }
        else if (value < 1_000_000_000) { scaled = value / 1e6; unit = "M"; }
        else { scaled = value / 1e9; unit = "B"; }

        // Always floor, never round.
        String text = scaled >= 100
                ? String.format(Locale.ROOT, "%.0f", Math.floor(scaled))
                : String.format(Locale.ROOT, "%.1f", Math.floor(scaled * 10) / 10);
        // A trailing ".0" is dropped, so 1,000,000,000 gives "1B" instead of "1.0B".
        if (text.endsWith(".0")) text = text.substring(0, text.length() - 2);
        return text + unit;
    }

    /** [short line, full problem list] for the overall status. */
    static String[] reason(JSONObject data) {
        // Null data defaults to yellow with an empty payload. The payload is treated as a
        // comma-separated list of failed check names.
        String payload = data == null ? "" : data.optString("overallReason");
        String color = data == null ? "yellow" : data.optString("statusColor", "yellow");
        JSONArray notes = data == null ? null : data.optJSONArray("overallNotes");
        // A green reading with coverage notes gets a summary line counting the limits, for example
        // "All checks passed · 2 coverage limits". The full text is the raw payload.
        if (data != null && "green".equals(color)
                && notes != null && notes.length() > 0) {
            return new String[] {
                "All checks passed \u00b7 " + notes.length()
                        + (notes.length() == 1 ? " coverage limit" : " coverage limits"),
                payload
            };
        }
        // Green readings, empty payloads and the coverage-unavailable message are returned
        // unchanged in both slots.
        if (data == null || "green".equals(color) || payload.isEmpty()
                || "Component coverage unavailable".equals(payload)) {
            return new String[] { payload, payload };
        }
        // With red and "API, Worker", the full text is "2 checks failed: API, Worker. Tap for
        // details" and the short line is "2 checks failed · tap for details". A single check gets
        // its own reason from firstFailureReason().
        String[] failed = payload.split(", ");
        String noun = failed.length == 1 ? "check" : "checks";
        String state = "red".equals(color) ? "failed" : "need attention";
        String full = failed.length + " " + noun + " " + state + ": "
                + payload + ". Tap for details";
        String first = failed.length > 1
                ? failed.length + " checks " + state + " \u00b7 tap for details"
                : firstFailureReason(data, failed[0]);
        return new String[] { first, full };
    }

    /**
     * Looks up the first diagnostic whose component equals the trimmed check name and uses its
     * brief(). With no match, it falls back to a generic failed or needs-attention phrase based on
     * the status colour.
     */
    private static String firstFailureReason(JSONObject data, String failedCheck) {
        String detail = "";

        JSONArray diagnostics = data.optJSONArray("diagnostics");
        if (diagnostics != null) {
            String expected = failedCheck.trim();
            for (int index = 0; index < diagnostics.length(); index++) {
                JSONObject diagnostic = diagnostics.optJSONObject(index);
                if (diagnostic == null
                        || !expected.equals(diagnostic.optString("component"))) {
                    continue;
                }
                detail = brief(diagnostic);
                break;
            }
        }

        return failedCheck.trim() + (detail.isEmpty()
                ? ("red".equals(data.optString("statusColor"))
                        ? " failed"
                        : " needs attention") + " \u00b7 tap for details"
                : " \u00b7 " + detail);
    }

    /** One-line cause for a diagnostic, for lists that only have room for one. */
    static String brief(JSONObject diagnostic) {
        String text = diagnostic.optString("brief");
        if (text.isEmpty()) return diagnostic.optString("symptom");
        long last = diagnostic.optLong("lastAt", 0);
        // Without a brief, the full symptom is returned with no time. With one, the last-seen time
        // is appended when it is positive.
        return text + (last > 0 ? " \u00b7 last " + clock(last) : "");
    }

    static String lastTask(JSONObject task, String separator) {
        if (task == null || task.optString("title").isEmpty()) return "";
        // A positive completedAt is preferred; otherwise heartbeatAt is used, and if neither is
        // set no time is shown.
        long when = task.optLong("completedAt", 0) > 0
                ? task.optLong("completedAt") : task.optLong("heartbeatAt", 0);
        return separator + task.optString("title") + " \u00b7 "
                + task.optString("state")
                + (when > 0 ? " " + clock(when) : "");
    }

    /** Full uppercase status sentence for the expanded view. */
    static String status(JSONObject data) {
        String health = data == null ? "" : data.optString("health");
        // Known health strings map to short words, and any other non-empty value passes through as
        // is.
        switch (health) {
            case "CONFIRMED ERROR": return "FAILURE";
            case "NEEDS ATTENTION": return "ATTENTION";
            case "HEALTHY AT LAST CHECK":
                // "HEALTHY" is shown only when the provider's status colour agrees; otherwise the
                // original health text is kept.
                return "green".equals(OwnerWidgetProvider.statusColor(data))
                        ? "HEALTHY" : health;
            case "STATUS UNVERIFIED": return "UNVERIFIED";
            default: return health.isEmpty() ? "UNVERIFIED" : health;
        }
    }

    /** compact age of a timestamp against an injected clock: 45m / 3h / 8d */
    static String age(long at, long now) {
        // The caller supplies "now". Future times clamp to "now", and each unit truncates:
        // 7,200,000 ms is 120 minutes, giving "2h", and 1,440 minutes gives "1d".
        long minutes = Math.max(0, now - at) / 60_000L;
        if (minutes < 1) return "now";
        if (minutes < 60) return minutes + "m";
        if (minutes < 1_440) return (minutes / 60) + "h";
        return (minutes / 1_440) + "d";
    }

    /** Row colour for one event: green done, red failed, yellow otherwise. */
    static String activityColor(JSONObject event) {
        String state = event == null ? "" : event.optString("state");
        // Any state other than "ok" or "fail", including an active or missing one, gives yellow.
        if ("ok".equals(state)) return "green";
        if ("fail".equals(state)) return "red";
        return "yellow";
    }

    static String activityWord(JSONObject event) {
        String state = event == null ? "" : event.optString("state");
        if ("ok".equals(state)) return "Succeeded";
        if ("fail".equals(state)) return "Failed";
        if ("active".equals(state)) return "In progress";
        // States other than ok, fail and active, including missing ones, read as needing
        // attention.
        return "Needs attention";
    }

    /** "Build failed \u00b7 PR #742 \u00b7 47m" -- one compact row of a GitHub event. */
    static String activityLine(JSONObject event, long now) {
        return activityLine(event, now, true);
    }

    static String activityLine(JSONObject event, long now, boolean relative) {
        if (event == null) return "";
        String pull = event.optString("title");
        // The title is appended only for events whose kind starts with "pr-" and that have a
        // non-empty title.
        boolean linked = event.optString("kind").startsWith("pr-") && !pull.isEmpty();
        return event.optString("text") + (linked ? " \u00b7 " + pull : "")
                + " \u00b7 " + (relative
                        ? age(event.optLong("at"), now)
                        : clock(event.optLong("at")));
    }

    /** True when a ready activity reading has active events and is at most 30 minutes old. */
    static boolean activityLive(JSONObject data, long now) {
        JSONObject activity = data == null ? null : data.optJSONObject("activity");
        // The age check compares now with the reading's checkedAt, not the event times, using the
        // limit in WidgetRefresh.
        return activity != null && "ready".equals(activity.optString("state"))
                && activity.optInt("active") > 0
                && now - data.optLong("checkedAt") <= WidgetRefresh.ACTIVITY_MAX_AGE_MILLIS;
    }

    /** The cached ready reading's recent-event array, or null when unavailable. */
    static JSONArray activityEvents(JSONObject data) {
        JSONObject activity = data == null ? null : data.optJSONObject("activity");
        return activity != null && "ready".equals(activity.optString("state"))
                ? activity.optJSONArray("events") : null;
    }

    static JSONObject latestActivity(JSONObject data) {
        JSONArray events = activityEvents(data);
        // Returns the first event of a ready reading, or null when there is no ready array or it
        // is empty.
        return events == null ? null : events.optJSONObject(0);
    }

    static JSONObject nextActivity(JSONObject data) {
        JSONArray events = activityEvents(data);
        // Looks past the first event for the first active one. If none is active, the second event
        // is returned, so a result needs at least two events.
        if (events == null || events.length() < 2) return null;
        for (int index = 1; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event != null && "active".equals(event.optString("state"))) return event;
        }
        return events.optJSONObject(1);
    }

    /** Status text shown when there is no event row. */
    static String activityStatus(JSONObject data) {
        JSONObject activity = data == null ? null : data.optJSONObject("activity");
        // A ready reading reaching this text is taken to have no events. A non-ready reading shows
        // the server's reason.
        if (activity == null) return "GitHub activity unavailable \u00b7 tap Refresh";
        return "ready".equals(activity.optString("state"))
                ? "No recent GitHub activity"
                : activity.optString("reason", "GitHub activity unavailable");
    }

    /** One-line value of a category tile. */
    static String category(JSONObject data, String id) {
        // Null data gives a sign-in hint for every tile id.
        if (data == null) return "Sign in / refresh";
        JSONObject task = data.optJSONObject("task");
        switch (id) {
            case "incident": return incident(data);
            case "summary": return summary(data);
            case "activity": {
                JSONObject latest = latestActivity(data);
                // Live activity is shown with relative ages and older activity with clock times,
                // so a stale reading does not look recent.
                long now = System.currentTimeMillis();
                if (latest == null) return activityStatus(data);
                return glyph(activityColor(latest)) + " "
                        + activityLine(latest, now, activityLive(data, now));
            }
            case "traffic": {
                long[] sample = traffic(data);
                // When the traffic sentence does not parse, the raw text is shown as is.
                return sample == null ? data.optString("traffic")
                        : compact(sample[0]) + " req \u00b7 "
                                + compact(sample[1]) + " err \u00b7 24h";
            }
            case "timer":
                // With no task object, a fixed text is shown; any task object, active or not,
                // shows its start time.
                return task == null ? "No active task timer" : "Elapsed since "
                        + WidgetData.time(task.optLong("startedAt"));
            case "analytics":
                return data.optString("active") + " active \u00b7 "
                        + data.optString("accounts") + " accounts \u00b7 "
                        + data.optString("campaigns") + " campaigns";
            case "task":
                return task != null && task.optBoolean("active")
                        ? task.optString("title") + " \u00b7 " + task.optString("phase")
                        : "No development task active"
                                + lastTask(task, " \u00b7 last: ");
            case "log": return data.optString("log", "No log yet");
            case "report": return data.optString("report", "No report yet");
            case "warning": return data.optString("warning").isEmpty()
                    ? reason(data)[0] : data.optString("warning");
            // Unknown ids, including "health", get the status word plus "all checks" or the short
            // reason.
            default: return status(data) + " \u00b7 " + ("green".equals(
                    data.optString("statusColor")) ? "all checks" : reason(data)[0]);
        }
    }

    /** The highest-ranked active problem, or null when none is active. */
    static JSONObject worst(JSONObject data) {
        // Relies on the severity order of attentionItems(), so the first non-info item is the most
        // severe. Info items alone give null.
        for (JSONObject item : attentionItems(data)) {
            if (!"info".equals(item.optString("severity"))) return item;
        }
        return null;
    }

    static String incident(JSONObject data) {
        JSONObject item = worst(data);
        if (item != null) {
            long started = item.optLong("startedAt", 0);
            // For example, "CRIT · Worker execution errors · 2h 5m", with the duration measured
            // against the reading's checkedAt.
            return chip(item.optString("severity")).substring(2) + " \u00b7 "
                    + item.optString("title")
                    + (started > 0 ? " \u00b7 " + duration(
                            data.optLong("checkedAt") - started) : "");
        }
        // With no active item, green readings report "ALL CLEAR" plus the number of diagnostics
        // present. Other colours fall back to status and reason.
        if ("green".equals(OwnerWidgetProvider.statusColor(data))) {
            JSONArray checks = data.optJSONArray("diagnostics");
            return "ALL CLEAR" + (checks == null || checks.length() == 0 ? ""
                    : " \u00b7 " + checks.length() + (checks.length() == 1
                            ? " check" : " checks"));
        }
        return status(data) + " \u00b7 " + reason(data)[0];
    }

    /** warning/critical for the tile colour; "" means healthy. */
    static String incidentSeverity(JSONObject data) {
        JSONObject item = worst(data);
        if (item != null) return item.optString("severity");
        // With no active item, any non-green status is treated as a warning.
        return "green".equals(OwnerWidgetProvider.statusColor(data)) ? "" : "warning";
    }

    static String summary(JSONObject data) {
        // With counts [1, 2, 0] and a ready resolved total of 3, the result is "✕ 1 crit · ! 2
        // warn · ✓ 3 resolved 24h". The online count is added only when nothing is critical or
        // warning.
        int[] counts = counts(data);
        List<String> parts = new ArrayList<>();
        if (counts[0] > 0) parts.add("\u2715 " + counts[0] + " crit");
        if (counts[1] > 0) parts.add("! " + counts[1] + " warn");
        JSONObject resolved = data.optJSONObject("resolved");
        if (resolved != null && "ready".equals(resolved.optString("state"))) {
            parts.add("\u2713 " + resolved.optInt("total", 0) + " resolved 24h");
        } else if (resolved != null && "absent".equals(resolved.optString("state"))) {
            parts.add("recoveries: server update");
        }
        if (counts[0] == 0 && counts[1] == 0) {
            parts.add(data.optString("active", "\u2014") + " online");
        }
        return TextUtils.join(" \u00b7 ", parts);
    }

    static String action(String id, JSONObject data) {
        // The order matters: a warning tile without warning text goes to diagnostics before the
        // later check sends warning tiles to the task. Unknown ids go to the logs.
        if ("incident".equals(id) || "summary".equals(id)) return "diagnostics";
        if ("activity".equals(id)) return "activity";
        if ("warning".equals(id) && (data == null
                || data.optString("warning").isEmpty())) return "diagnostics";
        if ("report".equals(id)) return "report";
        if ("task".equals(id) || "timer".equals(id) || "warning".equals(id)) {
            return "task";
        }
        if ("health".equals(id)) return "diagnostics";
        return "logs";
    }
}
