/*
 * Turns one JSON reading into row descriptors for an "at a glance" widget section, then draws
 * those descriptors as RemoteViews. add and tile build plain JSON tiles, and add packs them into
 * "tiles" rows; strip builds a single row that pairs the daily report with agent activity.
 * tilesRow, fill and gauges draw tile rows, and stripRow draws the strip. One set of strings
 * carries both the expanded tile ids and the traffic range marker: tile reads it, and the click
 * fill-in intents send tile ids or range markers back under OwnerWidgetProvider.ROW_ID. The only
 * shared state is a static cache of resolved view ids.
 */
package com.selbetro.lootsplit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetTiles {

    private WidgetTiles() {
    }

    /**
     * Maps generated view names such as "tile_key_a" to resource ids, so getIdentifier runs once
     * per name. It is a concurrent map because slotId may be called from more than one thread; a
     * race only stores the same id twice.
     */
    private static final Map<String, Integer> IDS = new ConcurrentHashMap<>();

    /**
     * Tile ids. The expanded set is checked for these exact strings, and the click intents send
     * them back.
     */
    static final String USAGE = "glance:usage";
    static final String TRAFFIC = "glance:traffic";
    static final String DEPLOYS = "glance:deploys";
    static final String PLAYERS = "glance:players";
    /**
     * Range markers for the traffic tile. sevenDays looks for RANGE_7D in the same set that holds
     * expanded tile ids, and the segment buttons in fill send these values as ROW_ID.
     */
    static final String RANGE_24H = "range:traffic=24h";
    static final String RANGE_7D = "range:traffic=7d";
    /**
     * Fixes both the order in which tiles are built and the order in which add pairs them into
     * rows.
     */
    static final String[] ORDER = new String[]{TRAFFIC, USAGE, DEPLOYS, PLAYERS};

    // Collapsed tiles share a row two at a time; an expanded tile gets a row of its own.
    static void add(
        JSONArray rows,
        JSONObject data,
        Set<String> expanded
    ) throws Exception {
        // Holds at most one collapsed tile while it waits for a partner. With only USAGE expanded,
        // the rows come out as [traffic], then [usage], then [deploys, players]; with nothing
        // expanded, they are [traffic, usage] and [deploys, players].
        JSONArray pair = new JSONArray();
        for (String id : ORDER) {
            JSONObject tile = tile(data, id, expanded);
            if (tile.optBoolean("expanded")) {
                // A waiting collapsed tile is flushed as a row of its own, so the expanded tile
                // stays in its ORDER position and does not end up between the pair.
                if (pair.length() > 0) {
                    rows.put(row(pair));
                    pair = new JSONArray();
                }
                rows.put(row(new JSONArray().put(tile)));
                continue;
            }
            pair.put(tile);
            if (pair.length() == 2) {
                rows.put(row(pair));
                pair = new JSONArray();
            }
        }
        // Four tiles can leave one collapsed tile unpaired, for example when one other tile is
        // expanded; it goes out as a single-tile row.
        if (pair.length() > 0) {
            rows.put(row(pair));
        }
    }

    /**
     * Builds a row whose id joins the short tile names: tiles "glance:traffic" and "glance:usage"
     * give "tiles:traffic,usage". The "ids" array keeps the full ids in the same order as "tiles".
     */
    private static JSONObject row(JSONArray tiles) throws Exception {
        JSONArray ids = new JSONArray();
        StringBuilder id = new StringBuilder("tiles:");
        for (int index = 0; index < tiles.length(); index++) {
            ids.put(tiles.getJSONObject(index).getString("id"));
            // substring(7) drops the "glance:" prefix
            id.append(index == 0 ? "" : ",")
                .append(tiles.getJSONObject(index).getString("id").substring(7));
        }
        return new JSONObject()
            .put("kind", "tiles")
            .put("id", id.toString())
            .put("ids", ids)
            .put("tiles", tiles)
            .put("title", "At a glance");
    }

    /**
     * A null set means the 24h range, so callers may pass null.
     */
    static boolean sevenDays(Set<String> expanded) {
        return expanded != null && expanded.contains(RANGE_7D);
    }

    /**
     * Keeps positions: any entry that is not a Number, JSONObject.NULL included, becomes a null
     * slot rather than being dropped, so chart points stay aligned with their index. A null array
     * gives null, not an empty array.
     */
    private static Long[] longs(JSONArray values) {
        if (values == null) {
            return null;
        }
        Long[] result = new Long[values.length()];
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            result[index] = value instanceof Number
                ? ((Number) value).longValue()
                : null;
        }
        return result;
    }

    /**
     * Adds only the non-null entries. "—" is returned when the array is null, empty or all null,
     * so a zero total is shown only when at least one real zero was read.
     */
    private static String sum(Long[] daily) {
        long total = 0;
        boolean any = false;
        if (daily != null) {
            for (Long value : daily) {
                if (value != null) {
                    total += value;
                    any = true;
                }
            }
        }
        return any ? WidgetRows.compact(total) : "—";
    }

    /**
     * Takes the first character of the localized weekday name. An empty day gives "·", because
     * dayName hands the unparseable empty string back unchanged.
     */
    private static String dayLetter(String day) {
        String name = dayName(day);
        return name.isEmpty() ? "·" : name.substring(0, 1);
    }

    /**
     * Reads the day as dash-separated year, month and day. Calendar months are zero-based, hence
     * the minus one, and the time is set to noon, away from day boundaries. On any parse failure,
     * such as too few parts or non-digits, the input string is returned as it was.
     */
    private static String dayName(String day) {
        try {
            String[] parts = day.split("-");
            Calendar c = Calendar.getInstance();
            // clear() resets every field first, so no hour, second or millisecond from the current
            // time stays in the instance.
            c.clear();
            c.set(
                Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]) - 1,
                Integer.parseInt(parts[2]),
                12,
                0
            );
            return new SimpleDateFormat("EEE", Locale.getDefault())
                .format(c.getTime());
        } catch (Exception e) {
            return day;
        }
    }

    /**
     * Builds one tile descriptor for id from the reading. Its keys (key, value, note1, note2,
     * detail, chart data, pipStates, gauges, description and so on) are what fill reads when
     * drawing. Any id that is not TRAFFIC, USAGE or DEPLOYS falls to the players branch.
     */
    static JSONObject tile(
        JSONObject data,
        String id,
        Set<String> expanded
    ) throws Exception {
        // Expansion is tracked per tile id; the traffic range is stored separately as a RANGE_*
        // marker in the same set.
        boolean open = expanded != null && expanded.contains(id);
        JSONObject tile = new JSONObject()
            .put("id", id)
            .put("expanded", open);
        JSONObject series = data.optJSONObject("series");
        String state = series == null ? "" : series.optString("state");
        boolean ready = "ready".equals(state);
        // Picks the chart message from the series state. No series object gives the refresh hint;
        // "absent" gives the server-update hint; "ready" gives an empty note; any other state
        // gives "Chart unavailable", plus " · code" when errorCode is not empty.
        String chartNote = series == null
            ? "Charts appear after the next refresh"
            : "absent".equals(state)
            ? "Charts need a server update"
            : ready
            ? ""
            : "Chart unavailable" + (
                series.optString("errorCode").isEmpty()
                    ? ""
                    : " · " + series.optString("errorCode")
            );

        switch (id) {
            case TRAFFIC: {
                long[] recent = WidgetRows.traffic(data);
                // The 7d view is honored only when the tile is also expanded, so a collapsed
                // traffic tile always shows 24h data even if RANGE_7D is still in the set.
                boolean weeks = open && sevenDays(expanded);
                tile.put("key", open ? "Traffic · requests" : "Traffic 24h")
                    .put("toggle", open)
                    .put("range", weeks ? "7d" : "24h")
                    .put("action", "logs");
                String errorsState = data.optString("errorsState");
                // No color when there is no data or the error count is zero or less. Otherwise
                // errorsState "warning" gives yellow, "healthy" gives no color, and any other
                // value, including a missing one, gives red.
                tile.put(
                    "errorColor",
                    recent == null || recent[1] <= 0
                        ? ""
                        : "warning".equals(errorsState)
                        ? "yellow"
                        : "healthy".equals(errorsState)
                        ? ""
                        : "red"
                );
                // The 24h view. The code treats recent[0] as the request count and recent[1] as
                // the error count.
                if (!weeks) {
                    tile.put(
                         "value",
                         recent == null
                             ? "—"
                             : WidgetRows.compact(recent[0]) + (
                                 open ? " req / 24h" : " req"
                             )
                     ).put(
                         "errors",
                         recent == null
                             ? ""
                             : WidgetRows.compact(recent[1]) + " err"
                     );
                    if (ready) {
                        tile.put("chart", "spark")
                            .put("requests", series.optJSONArray("requests"))
                            .put("errorSeries", series.optJSONArray("errors"));
                        // The collapsed note appears only while the series is short: with 30
                        // measured points it reads "30/48 half-hours measured", and it is empty
                        // once measured reaches WidgetData.SERIES_POINTS.
                        int measured = series.optInt("measured", 0);
                        tile.put(
                            "note1",
                            open
                                ? "Measured " + measured
                                    + " of 48 half-hours · errors on"
                                    + " their own baseline"
                                : measured >= WidgetData.SERIES_POINTS
                                ? ""
                                : measured + "/48 half-hours measured"
                        );
                        if (open) {
                            tile.put(
                                "axis",
                                new JSONArray()
                                    .put("-24h")
                                    .put("-12h")
                                    .put("now")
                            ).put(
                                "note2",
                                "Tap 7d for requests and errors per day"
                            );
                        }
                    } else {
                        // Without parsed traffic numbers, the raw "traffic" text from the reading
                        // is shown in place of the chart message.
                        tile.put(
                            "note1",
                            recent == null
                                ? data.optString("traffic")
                                : chartNote
                        );
                    }
                    tile.put(
                        "description",
                        "Requests in the past 24 hours: "
                            + (
                                recent == null
                                    ? data.optString("traffic")
                                    : recent[0] + ", errors: " + recent[1]
                            )
                            + (
                            ready
                                ? ". Chart of requests per half-hour"
                                    + " with errors on their own baseline"
                                : ". " + chartNote
                        )
                    );
                    break;
                }
                // The 7d view reads per-day entries only from a ready series; any other state
                // takes the dash branch below with chartNote as the note.
                JSONArray history = ready
                    ? series.optJSONArray("daily")
                    : null;
                if (history == null || history.length() == 0) {
                    tile.put("value", "—")
                        .put(
                            "note1",
                            ready ? "No daily readings" : chartNote
                        )
                        .put("description", "Requests per day unavailable");
                    break;
                }
                // Parallel per-day arrays. A missing or non-numeric count becomes null, so the
                // bars, the day letters and the partial flags keep the same index.
                Long[] requests = new Long[history.length()];
                Long[] errors = new Long[history.length()];
                JSONArray partial = new JSONArray();
                JSONArray days = new JSONArray();
                StringBuilder errorWords = new StringBuilder();
                long busiest = -1;
                String busiestDay = "";
                for (int index = 0; index < history.length(); index++) {
                    JSONObject day = history.getJSONObject(index);
                    Object request = day.opt("requests");
                    Object error = day.opt("errors");
                    requests[index] = request instanceof Number
                        ? ((Number) request).longValue()
                        : null;
                    errors[index] = error instanceof Number
                        ? ((Number) error).longValue()
                        : null;
                    // A day is flagged partial when fewer points were measured than expected.
                    // optInt defaults both values to 0, so a day with neither field is not
                    // partial.
                    partial.put(
                        day.optInt("measured")
                            < day.optInt("expected")
                    );
                    days.put(dayLetter(day.optString("day")));
                    // The strict comparison keeps the earliest day on a tie: requests [5, null, 9,
                    // 9] give busiest 9 from the third entry. Starting at -1 lets a day with zero
                    // requests still count as measured.
                    if (
                        requests[index] != null
                            && requests[index] > busiest
                    ) {
                        busiest = requests[index];
                        busiestDay = dayName(day.optString("day"));
                    }
                    errorWords.append(
                        index == 0 ? "" : " "
                    ).append(
                        errors[index] == null
                            ? "—"
                            : Long.toString(errors[index])
                    );
                }
                // Null days are written as JSONObject.NULL so the bars array keeps its length;
                // longs turns them back into null slots when the chart is drawn.
                JSONArray values = new JSONArray();
                for (Long value : requests) {
                    values.put(value == null ? JSONObject.NULL : value);
                }
                // Today's figure is the last entry and is left out when that entry is null. With
                // requests summing to 12000, errors to 40 and a last day of 900, the value reads
                // as the compacted total, " req / 7 days · ", the errors, " err · today " and the
                // compacted 900.
                tile.put(
                    "value",
                    sum(requests) + " req / 7 days · "
                        + sum(errors) + " err"
                        + (
                        requests[requests.length - 1] == null
                            ? ""
                            : " · today "
                                + WidgetRows.compact(
                                    requests[requests.length - 1]
                                )
                    )
                ).put("chart", "bars").put("values", values)
                    .put("partial", partial)
                    .put("days", days)
                    .put(
                        "note1",
                        busiest < 0
                            ? "No measured day"
                            : "Busiest " + busiestDay
                                + " "
                                + WidgetRows.compact(busiest)
                    ).put(
                        "note2",
                        "Errors per day: " + errorWords
                            + " · dot = partial day"
                    ).put(
                        "description",
                        "Requests per day for 7 days, "
                            + sum(requests)
                            + " in total; errors per day "
                            + errorWords
                    );
                break;
            }
            case USAGE: {
                JSONObject usage = data.optJSONObject("usage");
                // Any state other than "ready" takes the unavailable path, even when the usage
                // object is present.
                boolean ok = usage != null
                    && "ready".equals(usage.optString("state"));
                tile.put("key", "Plan usage · cycle")
                    .put("action", "logs")
                    .put("usage", true);
                if (!ok) {
                    // The note uses the reading's own reason when a usage object exists; the
                    // description below reuses that note, so both show the same text.
                    tile.put(
                        "note1",
                        usage == null
                            ? "Unavailable in this reading"
                            : usage.optString(
                                "reason", "Cloudflare usage unavailable"
                            )
                    ).put("gauges", new JSONArray());
                    tile.put(
                        "description",
                        "Cloudflare plan usage: "
                            + tile.optString("note1")
                    );
                    break;
                }
                JSONArray gauges = usage.optJSONArray("gauges");
                tile.put(
                    "gauges",
                    gauges == null ? new JSONArray() : gauges
                );
                // A missing elapsed value defaults to -1, which the note, the description and the
                // pace strip in gauges all treat as unknown.
                double elapsed = usage.optDouble("elapsed", -1);
                tile.put("pace", elapsed);
                String label = usage.optString("cycleLabel");
                // When cycleLabel starts with "Cycle since ", substring(12) removes exactly that
                // prefix: "Cycle since X" adds " (X→)". An empty label says "month", and any other
                // label says "cycle".
                tile.put(
                    "note1",
                    elapsed >= 0
                        ? "│ pace: "
                        + WidgetData.percent(elapsed)
                        + " of "
                        + (
                        label.isEmpty() ? "month" : "cycle"
                    )
                        + (
                        label.startsWith("Cycle since ")
                            ? " (" + label.substring(12) + "→)"
                            : ""
                    )
                        : "Pace unavailable"
                );
                StringBuilder detail = new StringBuilder();
                StringBuilder usageDescription =
                    new StringBuilder(
                        "Cloudflare plan usage, billing cycle to date: "
                    );
                // Each row's title is followed by its detail indented two spaces. Newlines inside
                // the detail are re-indented so continuation lines line up. fill shows this text
                // only while the tile is expanded.
                JSONArray rows = usage.optJSONArray("rows");
                if (rows != null) {
                    for (int index = 0; index < rows.length(); index++) {
                        JSONObject row = rows.getJSONObject(index);
                        detail.append(index == 0 ? "" : "\n")
                            .append(row.optString("title"))
                            .append("\n  ")
                            .append(
                                row.optString("detail")
                                    .replace("\n", "\n  ")
                            );
                    }
                }
                // Each gauge adds "label text, " with " (80% or more)" when flagged hot, so the
                // elapsed or "pace unknown" text always ends the list.
                if (gauges != null) {
                    for (int index = 0; index < gauges.length(); index++) {
                        JSONObject row = gauges.getJSONObject(index);
                        usageDescription.append(row.optString("label"))
                            .append(" ")
                            .append(row.optString("text"))
                            .append(
                                row.optBoolean("hot")
                                    ? " (80% or more)"
                                    : ""
                            )
                            .append(", ");
                    }
                }
                tile.put("detail", detail.toString()).put(
                    "description",
                    usageDescription
                        + (
                        elapsed >= 0
                            ? "cycle elapsed "
                                + WidgetData.percent(elapsed)
                            : "pace unknown"
                    )
                );
                break;
            }
            case DEPLOYS: {
                tile.put("key", "Deploys · main")
                    .put("action", "activity");
                JSONArray runs = data.optJSONArray("mainRuns");
                JSONObject activity = data.optJSONObject("activity");
                // Only a ready activity block counts its running jobs; otherwise zero is used,
                // which suppresses the running pip and the running wording.
                int active = activity != null
                    && "ready".equals(activity.optString("state"))
                    ? activity.optInt("active")
                    : 0;
                String commit = data.optString("commit");
                long deployed = data.optLong("deployedAt", 0);
                tile.put(
                    "note1",
                    "Live " + commit
                        + (
                        deployed <= 0
                            ? ""
                            : " · deployed "
                                + WidgetRows.clock(deployed)
                    )
                );
                // Without a run list, the message is chosen from the chart series state, not from
                // the runs themselves. "pips" is set but "pipStates" is not, so fill hides the pip
                // row.
                if (runs == null) {
                    tile.put("pips", "").put(
                        "note2",
                        series == null
                            ? "Run history appears after the next refresh"
                            : "absent".equals(state)
                            ? "Run history needs a server update"
                            : "Run history unavailable (GitHub)"
                    );
                    tile.put(
                        "description",
                        "Main runs: "
                            + tile.optString("note2")
                            + ". "
                            + tile.optString("note1")
                    );
                    break;
                }
                // Shows up to 11 pips when collapsed and 20 when expanded; the detail list below
                // is also capped at 20.
                int count = Math.min(
                    runs.length(),
                    open ? 20 : 11
                );
                JSONArray pips = new JSONArray();
                // Walks backwards so the pips read from oldest to newest; the code treats index 0
                // as the latest run, which is why it becomes "Last:" below.
                for (
                    int index = count - 1;
                    index >= 0;
                    index--
                ) {
                    pips.put(runs.getJSONObject(index).optString("conclusion"));
                }
                // A "running" entry is appended last and becomes the yellow "•" pip at the newest
                // end.
                if (active > 0) {
                    pips.put("running");
                }
                tile.put("pipStates", pips);
                JSONObject last = runs.length() == 0
                    ? null
                    : runs.getJSONObject(0);
                JSONObject latest = WidgetRows.latestActivity(data);
                // A running job shows the latest activity text only if that activity's state is
                // "active". Otherwise the note names the newest completed run with its glyph and
                // time, or says there are none.
                tile.put(
                    "note2",
                    active > 0
                        && latest != null
                        && "active".equals(latest.optString("state"))
                        ? "• " + latest.optString("text")
                        : last == null
                        ? "No completed runs on main"
                        : "Last: " + last.optString("name") + " "
                        + pip(last.optString("conclusion")) + " "
                        + WidgetRows.clock(last.optLong("at"))
                );
                if (open) {
                    StringBuilder detail = new StringBuilder();
                    for (int index = 0; index < Math.min(20, runs.length()); index++) {
                        JSONObject run = runs.getJSONObject(index);
                        detail.append(
                            index == 0 ? "" : "\n"
                        ).append(
                            pip(run.optString("conclusion"))
                        ).append(" ").append(
                            run.optString("name")
                        ).append(" · ").append(
                            WidgetRows.clock(run.optLong("at"))
                        );
                    }
                    tile.put("detail", detail.toString());
                }
                // Counts only conclusions that pip maps to "✕" among the shown runs. Skipped and
                // unknown ones are counted as passed or finished: with 11 shown and 2 failures,
                // the text is "9 passed or finished, 2 failed".
                int failures = 0;
                for (int index = 0; index < count; index++) {
                    if ("✕".equals(pip(runs.getJSONObject(index).optString("conclusion")))) {
                        failures += 1;
                    }
                }
                tile.put(
                    "description",
                    "Last " + count
                        + " completed main runs: "
                        + (count - failures)
                        + " passed or finished, "
                        + failures
                        + " failed"
                        + (
                        active > 0
                            ? ", " + active + " running"
                            : ""
                    ) + ". " + tile.optString("note1")
                );
                break;
            }
            default: {
                tile.put("key", "Players now")
                    .put("action", "logs");
                // Counts from the reading are shown as text, with "—" when a field is missing.
                String active = data.optString("active", "—");
                JSONObject roomsData = data.optJSONObject("rooms");
                String roomState = roomsData == null
                    ? ""
                    : roomsData.optString("state");
                // A ready rooms block gives "1 live room" or, for example, "3 live rooms"; a
                // missing block, an "absent" state and any other state each get their own fallback
                // text.
                String rooms = "ready".equals(roomState)
                    ? roomsData.optLong("live")
                        + (
                        roomsData.optLong("live") == 1
                            ? " live room"
                            : " live rooms"
                    )
                    : roomsData == null
                    ? "live rooms after refresh"
                    : "absent".equals(roomState)
                    ? "live rooms: update server"
                    : "live rooms —";
                tile.put("value", active + " online")
                    .put("valueNote", rooms);
                JSONArray history = ready
                    ? series.optJSONArray("daily")
                    : null;
                // Stays null unless the series is ready and has a daily array. An empty daily
                // array still gives a non-null, empty array, so the bars branch below is taken.
                Long[] dailyActive = history == null
                    ? null
                    : new Long[history.length()];
                if (history != null) {
                    for (int index = 0; index < history.length(); index++) {
                        Object value = history.getJSONObject(index).opt("active");
                        dailyActive[index] = value instanceof Number
                            ? ((Number) value).longValue()
                            : null;
                    }
                }
                StringBuilder values = new StringBuilder();
                // -1 marks "no measured day", so the peak suffix is left out when every day is
                // null.
                long maximum = -1;
                if (dailyActive != null) {
                    for (
                        int index = 0;
                        index < dailyActive.length;
                        index++
                    ) {
                        Long value = dailyActive[index];
                        if (value != null) {
                            maximum = Math.max(
                                maximum,
                                value
                            );
                        }
                        values.append(index == 0 ? "" : " ").append(
                            dailyActive[index] == null
                                ? "—"
                                : Long.toString(dailyActive[index])
                        );
                    }
                }
                // The bars chart replaces the chart note only when daily data exists; otherwise
                // note1 carries chartNote, just as in the traffic tile.
                if (dailyActive != null) {
                    JSONArray vals = new JSONArray();
                    for (Long value : dailyActive) {
                        vals.put(value == null ? JSONObject.NULL : value);
                    }
                    tile.put("chart", "bars").put("values", vals);
                    tile.put(
                        "note1",
                        "7d active accounts"
                            + (
                            maximum < 0
                                ? ""
                                : " · peak " + maximum
                        )
                    );
                } else {
                    tile.put("note1", chartNote);
                }
                tile.put(
                    "note2",
                    data.optString("campaigns", "—")
                        + " campaigns · "
                        + data.optString("accounts", "—")
                        + " accounts"
                );
                // The expanded detail spells out each figure with the time window that defines it,
                // and appends the per-day list when there is one.
                if (open) {
                    tile.put(
                        "detail",
                        "Online now " + active
                            + " (signed in within 5 minutes)"
                            + "\nLive rooms "
                            + (
                            "ready".equals(roomState)
                                ? Long.toString(
                                roomsData.optLong("live")
                            )
                                : "—"
                        )
                            + " (a stored change within 5 minutes)"
                            + "\nCampaigns "
                            + data.optString("campaigns", "—")
                            + " · Accounts "
                            + data.optString("accounts", "—")
                            + " · Backups "
                            + data.optString("backups", "—")
                            + (
                            dailyActive == null
                                ? ""
                                : "\nActive accounts per day (24h peak): "
                                    + values
                        )
                    );
                }
                tile.put(
                    "description",
                    active + " accounts online, " + rooms + ", "
                        + data.optString("campaigns", "—") + " campaigns"
                        + (
                        dailyActive == null
                            ? ""
                            : ". Active accounts per day: "
                                + values
                    )
                );
                break;
            }
        }
        return tile;
    }

    /**
     * Maps a run conclusion to a glyph: success and neutral give "✓"; failure, startup_failure and
     * timed_out give "✕"; skipped gives "–"; running gives "•". Null, empty and any other value
     * give "!".
     */
    static String pip(String conclusion) {
        switch (conclusion == null ? "" : conclusion) {
            case "success":
            case "neutral":
                return "✓";
            case "failure":
            case "startup_failure":
            case "timed_out":
                return "✕";
            case "skipped":
                return "–";
            case "running":
                return "•";
            default:
                return "!";
        }
    }

    /**
     * Builds one glyph per state, each under its own color span, so a row of pips can mix colors.
     * A null array gives an empty text.
     */
    static CharSequence pips(JSONArray states, WidgetCharts.Palette palette) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        if (states == null) {
            return result;
        }
        for (int index = 0; index < states.length(); index++) {
            String pip = pip(states.optString(index));
            // Only "✓", "✕" and "–" get their own colors; "•" and "!" both use the warning color.
            int color = "✓".equals(pip)
                ? palette.ok
                : "✕".equals(pip)
                ? palette.crit
                : "–".equals(pip)
                ? palette.faint
                : palette.warn;
            int start = result.length();
            result.append(pip);
            result.setSpan(
                new ForegroundColorSpan(color),
                start,
                result.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        return result;
    }

    /**
     * Builds the strip row. The report half reduces a long report sentence to a short interval
     * count. The agent half shows an active task with a live timer, and otherwise the latest
     * activity.
     */
    static JSONObject strip(JSONObject data) throws Exception {
        JSONObject row = new JSONObject()
            .put("kind", "strip")
            .put("id", "strip")
            .put("title", "Report and agent strip");
        String report = data.optString("report", "No daily report yet");
        // The first "N of M scheduled intervals observed" found anywhere in the report is used;
        // without a match, the report text is shown as it is, with no color.
        Matcher match = Pattern
            .compile("(\\d+) of (\\d+) scheduled intervals observed")
            .matcher(report);
        // -1 means the gap count is unknown. The gap suffix is then left out, and the report
        // counts as good because the warning needs gaps greater than zero.
        int gaps = data.optInt("reportGaps", -1);
        String reported = data.optString("reportDay");
        // Builds a weekday plus month/day label: a "YYYY-MM-DD" day gives its weekday name and
        // "MM/DD". Math.max guards strings shorter than five characters.
        String label = reported.isEmpty()
            ? ""
            : dayName(reported) + " "
                + reported.substring(Math.max(0, reported.length() - 5))
                .replace('-', '/');
        boolean periods = match.find();
        // With a match, 1 gap and "3 of 4" in the report, the text is "! " + label + " · 3/4
        // intervals · 1 gap" and the color is yellow; zero gaps give "✓ " and green.
        row.put(
            "report",
            periods
                ? (gaps > 0 ? "! " : "✓ ")
                + label
                + " · "
                + match.group(1)
                + "/"
                + match.group(2)
                + " intervals"
                + (
                gaps < 0
                    ? ""
                    : " · " + gaps + (
                    gaps == 1 ? " gap" : " gaps"
                )
            )
                : report
        ).put(
            "reportColor",
            periods
                ? gaps > 0 ? "yellow" : "green"
                : ""
        );
        JSONObject task = data.optJSONObject("task");
        // An active task takes the whole agent half and returns early, so activity is not read.
        // stripRow runs its timer because timerIdle is not set here.
        if (task != null && task.optBoolean("active")) {
            row.put(
                "agent",
                "▶ "
                    + task.optString("state")
                    .toUpperCase(Locale.ROOT)
                    + " · " + task.optString("phase")
            ).put("agentColor", "").put("agentAction", "task")
                .put("timerStart", task.optLong("startedAt"))
                .put(
                    "timerEnd",
                    task.optLong("completedAt", 0)
                );
            return row;
        }
        JSONObject latest = WidgetRows.latestActivity(data);
        JSONObject activity = data.optJSONObject("activity");
        // Running activity counts only when the activity block is ready, as in the deploys tile.
        int active = activity != null
            && "ready".equals(activity.optString("state"))
            ? activity.optInt("active")
            : 0;
        // With no latest activity, the status text comes from WidgetRows.activityStatus. Otherwise
        // the text starts with the running count or a glyph for the activity color, followed by
        // the activity text and its time.
        row.put(
            "agent",
            latest == null
                ? WidgetRows.activityStatus(data)
                : (
                active > 0
                    ? "• " + active + " running · "
                    : WidgetRows.glyph(
                    WidgetRows.activityColor(latest)
                ) + " "
            ) + latest.optString("text")
                + " · " + WidgetRows.clock(latest.optLong("at"))
        ).put(
            "agentColor",
            active > 0
                ? "yellow"
                : latest == null
                ? ""
                : WidgetRows.activityColor(latest)
        ).put("agentAction", "activity");
        // An inactive task still records its times but sets timerIdle, so stripRow keeps the
        // chronometer hidden.
        if (task != null) {
            row.put(
                "timerStart",
                task.optLong("startedAt")
            ).put(
                "timerEnd",
                task.optLong("completedAt", 0)
            ).put("timerIdle", true);
        }
        return row;
    }

    static RemoteViews tilesRow(
        Context context,
        JSONObject row,
        int appWidgetId,
        boolean light
    ) throws Exception {
        // The widget id is not read. A row must hold one or two tiles, and
        // getJSONObject(0) throws on an empty row.
        RemoteViews views = new RemoteViews(
            context.getPackageName(),
            R.layout.owner_widget_tiles
        );
        // One palette serves the row background and both tiles, so the light or dark choice stays
        // the same across the row.
        WidgetCharts.Palette palette =
            WidgetCharts.Palette.of(light);
        views.setInt(
            R.id.widget_row,
            "setBackgroundColor",
            palette.background
        );
        JSONArray tiles = row.getJSONArray("tiles");
        fill(
            context,
            views,
            "a",
            tiles.getJSONObject(0),
            palette
        );
        // The second slot is hidden, not left blank, for a single-tile row, so an expanded tile
        // spans the row.
        if (tiles.length() > 1) {
            views.setViewVisibility(
                R.id.tile_root_b,
                android.view.View.VISIBLE
            );
            fill(
                context,
                views,
                "b",
                tiles.getJSONObject(1),
                palette
            );
        } else {
            views.setViewVisibility(
                R.id.tile_root_b,
                android.view.View.GONE
            );
        }
        // The row's spoken description joins each tile's description with ". ", in the same order
        // as the slots.
        StringBuilder description = new StringBuilder();
        for (int index = 0; index < tiles.length(); index++) {
            description.append(index == 0 ? "" : ". ").append(
                tiles.getJSONObject(index).optString("description")
            );
        }
        views.setContentDescription(
            R.id.widget_row,
            description.toString()
        );
        return views;
    }

    /**
     * Resolves a view id named base + "_" + slot; slot "a" and base "tile_note1" give
     * "tile_note1_a". A result comes from the IDS cache when present.
     */
    static int slotId(
        Context context,
        String base,
        String slot
    ) {
        String name = base + "_" + slot;
        Integer cached = IDS.get(name);
        if (cached != null) {
            return cached;
        }
        int resolved = context.getResources().getIdentifier(
            name,
            "id",
            context.getPackageName()
        );
        // getIdentifier returns 0 when no such view exists. That is turned into an exception at
        // once, rather than letting a later RemoteViews call target id 0.
        if (resolved == 0) {
            throw new IllegalStateException(
                "Missing tile view " + name
            );
        }
        IDS.put(name, resolved);
        return resolved;
    }

    /**
     * Draws one tile descriptor into slot "a" or "b". Every view in the slot gets its visibility
     * set on each call, so the slot's look depends only on this tile. Usage tiles then hide the
     * general views and hand off to gauges.
     */
    static void fill(
        Context context,
        RemoteViews views,
        String slot,
        JSONObject tile,
        WidgetCharts.Palette palette
    ) throws Exception {
        // Every view lookup below goes through this function, so each name is resolved for this
        // slot via the cached slotId.
        Function<String, Integer> id =
            name -> slotId(context, name, slot);
        boolean usage = tile.optBoolean("usage");
        boolean expanded = tile.optBoolean("expanded");
        float density = context.getResources()
            .getDisplayMetrics().density;
        // Expanded tiles use the outlined background; the light or dark variant follows the
        // palette.
        views.setInt(
            id.apply("tile_root"),
            "setBackgroundResource",
            expanded
                ? palette.light
                    ? R.drawable.item_tile_outlined_light
                    : R.drawable.item_tile_outlined_dark
                : palette.light
                    ? R.drawable.item_tile_light
                    : R.drawable.item_tile_dark
        );
        views.setTextViewText(
            id.apply("tile_key"),
            tile.optString("key").toUpperCase(Locale.ROOT)
        );
        views.setTextColor(
            id.apply("tile_key"),
            palette.faint
        );
        views.setTextViewText(
            id.apply("tile_chevron"),
            expanded ? "▴" : "▾"
        );
        views.setTextColor(id.apply("tile_chevron"), palette.faint);
        views.setTextColor(id.apply("tile_note1"), palette.muted);
        views.setTextViewText(
            id.apply("tile_note1"),
            tile.optString("note1")
        );
        views.setViewVisibility(
            id.apply("tile_note1"),
            tile.optString("note1").isEmpty()
                ? android.view.View.GONE
                : android.view.View.VISIBLE
        );
        views.setTextColor(
            id.apply("tile_detail"),
            palette.muted
        );
        // Detail text is shown only when expanded, even though tile builds some details, such as
        // usage rows, for collapsed tiles too.
        views.setViewVisibility(
            id.apply("tile_detail"),
            expanded && !tile.optString("detail").isEmpty()
                ? android.view.View.VISIBLE
                : android.view.View.GONE
        );
        views.setTextViewText(
            id.apply("tile_detail"),
            tile.optString("detail")
        );
        views.setContentDescription(
            id.apply("tile_root"),
            tile.optString("description")
                + (
                expanded
                    ? ". Expanded; tap to collapse."
                    : ". Tap to expand."
            )
        );
        // The whole tile and its header both send the tile id. When a range toggle is shown, the
        // header's intent is replaced further down by a range switch.
        views.setOnClickFillInIntent(
            id.apply("tile_root"),
            new Intent().putExtra(
                OwnerWidgetProvider.ROW_ID,
                tile.optString("id")
            )
        );
        views.setOnClickFillInIntent(
            id.apply("tile_header"),
            new Intent().putExtra(
                OwnerWidgetProvider.ROW_ID,
                tile.optString("id")
            )
        );
        // Hidden for every tile first; only gauges, reached for usage tiles, shows it again.
        views.setViewVisibility(
            id.apply("usage_gauges"),
            android.view.View.GONE
        );
        // The main value is drawn in ink. A missing value shows as "—" here, but the view's
        // visibility below depends on whether the key exists at all.
        SpannableStringBuilder value = new SpannableStringBuilder(
            tile.optString("value", "—")
        );
        value.setSpan(
            new ForegroundColorSpan(palette.ink),
            0,
            value.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        String errors = tile.optString("errors");
        String note = tile.optString("valueNote");
        // Errors take priority over valueNote. The suffix is muted unless errors are shown with a
        // color, where "red" gives the critical color and any other color gives the warning color.
        if (!errors.isEmpty() || !note.isEmpty()) {
            value.append(" · ");
            int start = value.length();
            value.append(errors.isEmpty() ? note : errors);
            String color = tile.optString("errorColor");
            value.setSpan(
                new ForegroundColorSpan(
                    errors.isEmpty() || color.isEmpty()
                        ? palette.muted
                        : "red".equals(color)
                        ? palette.crit
                        : palette.warn
                ),
                start,
                value.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        views.setTextViewText(
            id.apply("tile_value"),
            value
        );
        // Deploys and usage tiles never set "value", so their value line is hidden, while traffic
        // and players always show one.
        views.setViewVisibility(
            id.apply("tile_value"),
            tile.has("value")
                ? android.view.View.VISIBLE
                : android.view.View.GONE
        );
        views.setTextColor(
            id.apply("tile_note2"),
            palette.muted
        );
        views.setTextViewText(
            id.apply("tile_note2"),
            tile.optString("note2")
        );
        views.setViewVisibility(
            id.apply("tile_note2"),
            tile.optString("note2").isEmpty()
                ? android.view.View.GONE
                : android.view.View.VISIBLE
        );
        // Only the deploys tile sets pipStates; every other tile has its pip row hidden.
        JSONArray pips = tile.optJSONArray("pipStates");
        views.setViewVisibility(
            id.apply("tile_pips"),
            pips == null
                ? android.view.View.GONE
                : android.view.View.VISIBLE
        );
        if (pips != null) {
            views.setTextViewText(
                id.apply("tile_pips"),
                pips(pips, palette)
            );
            views.setContentDescription(
                id.apply("tile_pips"),
                tile.optString("description")
            );
        }
        // An expanded tile draws into the large chart view and a collapsed one into the small
        // view; the unused view is hidden so only one chart shows.
        String chartKind = tile.optString("chart");
        int chart = id.apply(
            expanded ? "tile_chart_large" : "tile_chart"
        );
        int otherChart = id.apply(
            expanded ? "tile_chart" : "tile_chart_large"
        );
        views.setViewVisibility(
            otherChart,
            android.view.View.GONE
        );
        Bitmap bitmap = null;
        if ("spark".equals(chartKind)) {
            // Expanded tiles draw at 330 by 46 and collapsed ones at 150 by 30, with display
            // density passed through to WidgetCharts.
            bitmap = WidgetCharts.sparkline(
                longs(tile.optJSONArray("requests")),
                longs(tile.optJSONArray("errorSeries")),
                expanded ? 330f : 150f,
                expanded ? 46f : 30f,
                density,
                palette
            );
        } else if ("bars".equals(chartKind)) {
            JSONArray partial =
                tile.optJSONArray("partial");
            // Partial flags are copied index by index; without a partial array, null is passed on,
            // as for the players bars.
            boolean[] partialValues = null;
            if (partial != null) {
                partialValues =
                    new boolean[partial.length()];
                for (int index = 0; index < partialValues.length;
                     index++) {
                    partialValues[index] = partial.optBoolean(index);
                }
            }
            bitmap = WidgetCharts.bars(
                longs(tile.optJSONArray("values")),
                partialValues,
                expanded ? 330f : 150f,
                expanded ? 46f : 30f,
                density,
                palette,
                palette.bar
            );
        }
        // A tile with no chart kind, or a chart call that returns null, leaves the chart view
        // hidden.
        views.setViewVisibility(
            chart,
            bitmap == null
                ? android.view.View.GONE
                : android.view.View.VISIBLE
        );
        if (bitmap != null) {
            views.setImageViewBitmap(chart, bitmap);
            views.setContentDescription(
                chart,
                tile.optString("description")
            );
        }
        // The axis and day-letter rows need both the data and an expanded tile; a collapsed tile
        // hides them even when the data is present.
        JSONArray axis = tile.optJSONArray("axis");
        JSONArray days = tile.optJSONArray("days");
        views.setViewVisibility(
            id.apply("tile_axis"),
            axis == null || !expanded
                ? android.view.View.GONE
                : android.view.View.VISIBLE
        );
        if (axis != null) {
            String[] labels = new String[]{
                "tile_axis_start",
                "tile_axis_mid",
                "tile_axis_end"
            };
            // Only the first three axis entries are used, one for each label view.
            for (int index = 0; index < labels.length; index++) {
                views.setTextViewText(
                    id.apply(labels[index]),
                    axis.optString(index)
                );
                views.setTextColor(
                    id.apply(labels[index]),
                    palette.faint
                );
            }
        }
        views.setViewVisibility(
            id.apply("tile_days"),
            days == null || !expanded
                ? android.view.View.GONE
                : android.view.View.VISIBLE
        );
        if (days != null) {
            // Always fills seven day views; optString with "" blanks any view past the end of a
            // shorter array.
            for (int index = 0; index < 7; index++) {
                views.setTextViewText(
                    id.apply("tile_day" + index),
                    days.optString(index, "")
                );
                views.setTextColor(
                    id.apply("tile_day" + index),
                    palette.faint
                );
            }
        }
        // Only an expanded traffic tile sets toggle, so the 24h and 7d segments show only there.
        boolean range = tile.optBoolean("toggle");
        int left = id.apply("tile_seg_24h");
        int right = id.apply("tile_seg_7d");
        views.setViewVisibility(
            left,
            range
                ? android.view.View.VISIBLE
                : android.view.View.GONE
        );
        views.setViewVisibility(
            right,
            range
                ? android.view.View.VISIBLE
                : android.view.View.GONE
        );
        // Without a toggle, the header's description is cleared, so the header is not read out as
        // a range control.
        if (!range) {
            views.setContentDescription(
                id.apply("tile_header"),
                null
            );
        }
        if (range) {
            boolean seven =
                "7d".equals(tile.optString("range"));
            // Tapping the header switches to the other range: while seven days are shown it sends
            // RANGE_24H, and otherwise RANGE_7D.
            views.setOnClickFillInIntent(
                id.apply("tile_header"),
                new Intent().putExtra(
                    OwnerWidgetProvider.ROW_ID,
                    seven ? RANGE_24H : RANGE_7D
                )
            );
            views.setContentDescription(
                id.apply("tile_header"),
                (seven
                    ? "Showing seven days"
                    : "Showing twenty-four hours")
                    + ". Tap to show "
                    + (
                    seven
                        ? "twenty-four hours"
                        : "seven days"
                )
            );
            for (int segment : new int[]{left, right}) {
                // A segment is current when "is the 7d segment" equals "showing 7d": with seven
                // true, only the right segment is highlighted. Each segment sends its own range,
                // not the opposite one.
                boolean current = (segment == right) == seven;
                views.setInt(
                    segment,
                    "setBackgroundColor",
                    current ? palette.line : palette.tile
                );
                views.setTextColor(
                    segment,
                    current ? palette.ink : palette.muted
                );
                views.setContentDescription(
                    segment,
                    (
                        segment == right
                            ? "Seven days"
                            : "Twenty-four hours"
                    ) + (
                        current ? ", selected" : ""
                    )
                );
                views.setOnClickFillInIntent(
                    segment,
                    new Intent().putExtra(
                        OwnerWidgetProvider.ROW_ID,
                        segment == right
                            ? RANGE_7D
                            : RANGE_24H
                    )
                );
            }
        }
        // The usage tile hides the value, pips, charts, axis, days and note2 views, because its
        // gauges take their place.
        if (usage) {
            for (String hidden : new String[]{
                "tile_value",
                "tile_pips",
                "tile_chart",
                "tile_chart_large",
                "tile_axis",
                "tile_days",
                "tile_note2"
            }) {
                views.setViewVisibility(
                    id.apply(hidden),
                    android.view.View.GONE
                );
            }
            gauges(
                views,
                tile,
                palette,
                id
            );
        }
    }

    /**
     * Fills one gauge line per WidgetData.GAUGES entry, using that map's label text and matching
     * reading rows by "key". A gauge with no matching row shows "—" with an empty, hidden bar.
     */
    private static void gauges(
        RemoteViews views,
        JSONObject tile,
        WidgetCharts.Palette palette,
        Function<String, Integer> id
    ) {
        JSONArray rows = tile.optJSONArray("gauges");
        int container = id.apply("usage_gauges");
        // The whole gauge block is hidden when the tile carries no gauge rows, as on the
        // unavailable path, but the lines are still filled below.
        views.setViewVisibility(
            container,
            rows == null || rows.length() == 0
                ? android.view.View.GONE
                : android.view.View.VISIBLE
        );
        int index = 0;
        // Slot numbers follow the map's iteration order, not the order of the reading's rows, so
        // usage_label0 always holds the first map entry.
        for (Map.Entry<String, String> expected :
            WidgetData.GAUGES.entrySet()) {
            JSONObject row = null;
            // The search does not stop at a match, so when keys repeat, the last matching row
            // wins.
            for (int candidate = 0;
                 rows != null && candidate < rows.length();
                 candidate++) {
                if (expected.getKey().equals(
                    rows.optJSONObject(candidate) == null
                        ? ""
                        : rows.optJSONObject(candidate).optString("key")
                )) {
                    row = rows.optJSONObject(candidate);
                }
            }
            int label = id.apply(
                "usage_label" + index
            );
            int bar = id.apply(
                "usage_bar" + index
            );
            int hot = id.apply(
                "usage_hot" + index
            );
            int value = id.apply(
                "usage_value" + index
            );
            // The index moves forward for every map entry, matched or not, so a missing row never
            // shifts later gauges into its slot.
            index += 1;
            Object number = row == null
                ? null
                : row.opt("percent");
            boolean known = number instanceof Number;
            boolean critical = known
                && row.optBoolean("hot");
            // The percent is clamped to 0 through 100 and rounded: 42.6 gives 43, 123.4 gives 100
            // and -5 gives 0. An unknown percent gives 0.
            int fill = known
                ? (int) Math.round(Math.min(
                100d,
                Math.max(
                    0d,
                    ((Number) number).doubleValue()
                )
            ))
                : 0;
            views.setTextViewText(
                label,
                expected.getValue()
            );
            views.setTextColor(
                label,
                palette.muted
            );
            views.setTextViewText(
                value,
                known ? row.optString("text") : "—"
            );
            views.setTextColor(
                value,
                critical
                    ? palette.warn
                    : palette.ink
            );
            // INVISIBLE keeps the layout space of the normal bar while the hot bar, which takes
            // the same fill, is shown in its place for critical gauges.
            views.setViewVisibility(
                bar,
                !known || critical
                    ? android.view.View.INVISIBLE
                    : android.view.View.VISIBLE
            );
            views.setViewVisibility(
                hot,
                critical
                    ? android.view.View.VISIBLE
                    : android.view.View.GONE
            );
            views.setProgressBar(
                bar,
                100,
                fill,
                false
            );
            views.setProgressBar(
                hot,
                100,
                fill,
                false
            );
        }
        int strip = id.apply("usage_pace");
        // The pace strip gets -1 when pace is missing; a null bitmap hides the strip. A bitmap
        // that is drawn is tinted with ink.
        Bitmap marker = WidgetCharts.paceStrip(
            tile.optDouble("pace", -1)
        );
        views.setViewVisibility(
            strip,
            marker == null
                ? android.view.View.GONE
                : android.view.View.VISIBLE
        );
        if (marker != null) {
            views.setImageViewBitmap(strip, marker);
            views.setInt(
                strip,
                "setColorFilter",
                palette.ink
            );
        }
        views.setContentDescription(
            container,
            tile.optString("description")
        );
    }

    /**
     * Draws the strip row from strip's descriptor. appWidgetId is not read, and unlike tilesRow
     * nothing here throws on missing keys.
     */
    static RemoteViews stripRow(
        Context context,
        JSONObject row,
        int appWidgetId,
        boolean light
    ) {
        RemoteViews views = new RemoteViews(
            context.getPackageName(),
            R.layout.owner_widget_strip
        );
        WidgetCharts.Palette palette =
            WidgetCharts.Palette.of(light);
        views.setInt(
            R.id.widget_row,
            "setBackgroundColor",
            palette.background
        );
        // Both halves use the collapsed tile background, which depends only on light.
        for (int box : new int[]{
            R.id.strip_report,
            R.id.strip_agent
        }) {
            views.setInt(
                box,
                "setBackgroundResource",
                light
                    ? R.drawable.item_tile_light
                    : R.drawable.item_tile_dark
            );
        }
        for (int key : new int[]{
            R.id.strip_report_key,
            R.id.strip_agent_key
        }) {
            views.setTextColor(key, palette.faint);
        }
        String reportColor = row.optString("reportColor");
        String agentColor = row.optString("agentColor");
        views.setTextViewText(
            R.id.strip_report_text,
            row.optString("report")
        );
        // Only "yellow" gets the warning color; "green" and an empty color both show muted.
        views.setTextColor(
            R.id.strip_report_text,
            "yellow".equals(reportColor)
                ? palette.warn
                : palette.muted
        );
        views.setContentDescription(
            R.id.strip_report,
            "Daily report: "
                + row.optString("report")
                + ". Open daily reports"
        );
        views.setTextViewText(
            R.id.strip_agent_text,
            row.optString("agent")
        );
        views.setTextColor(
            R.id.strip_agent_text,
            "red".equals(agentColor)
                ? palette.crit
                : "yellow".equals(agentColor)
                ? palette.warn
                : palette.muted
        );
        views.setContentDescription(
            R.id.strip_agent,
            "Agent activity: "
                + row.optString("agent")
        );
        long started =
            row.optLong("timerStart", 0);
        long finished =
            row.optLong("timerEnd", 0);
        // The timer runs only for a task with a start time that is not marked idle, which in
        // practice means the early-return path in strip.
        boolean timer = started > 0
            && !row.optBoolean("timerIdle");
        views.setViewVisibility(
            R.id.strip_timer,
            timer
                ? android.view.View.VISIBLE
                : android.view.View.GONE
        );
        if (timer) {
            // The base is placed in the past by the elapsed time: the end time (or now when there
            // is none) minus the start, floored at zero. A task that started 65000 ms ago with no
            // end shows 01:05 and keeps counting because finished is 0; with an end time the
            // chronometer is stopped at the fixed duration.
            views.setChronometer(
                R.id.strip_timer,
                SystemClock.elapsedRealtime()
                    - Math.max(
                    0,
                    (finished <= 0
                        ? System.currentTimeMillis()
                        : finished)
                        - started
                ),
                "%s",
                finished == 0
            );
            views.setTextColor(
                R.id.strip_timer,
                palette.ok
            );
        }
        // These fill-in extras use WidgetActions.DESTINATION rather than ROW_ID. The report half
        // always sends "report", and the agent half sends the row's agentAction, "task" or
        // "activity".
        views.setOnClickFillInIntent(
            R.id.strip_report,
            new Intent().putExtra(
                WidgetActions.DESTINATION,
                "report"
            )
        );
        views.setOnClickFillInIntent(
            R.id.strip_agent,
            new Intent().putExtra(
                WidgetActions.DESTINATION,
                row.optString("agentAction", "activity")
            )
        );
        return views;
    }

    /**
     * Formats with grouping in the default locale, for example 1234567 as "1,234,567" in an
     * English locale.
     */
    static String number(long value) {
        return NumberFormat.getIntegerInstance().format(value);
    }
}
