/*
 * Turns a raw owner-status snapshot into a cleaned JSON model for a status widget, with display
 * strings already formatted. project is the entry point: it checks the account and the snapshot's
 * age, builds the summary strings, and then calls activity, usage, series, resolved, rooms and
 * mainRuns, each of which reads one snapshot section. Sections use a state/data/errorCode
 * envelope, and only a "ready" state yields data; other states become "unavailable" or
 * "not-connected" entries with a reason. Shared helpers (text, count, whole, time, percent,
 * amount, clip) strip control characters, reject bad numbers, cap list lengths and clip long
 * strings. GAUGES is filled once in the static initializer and is only read here.
 */
package com.selbetro.lootsplit;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetData {
    /**
     * Caps on how many entries each list keeps. Loops stop once the cleaned output reaches the
     * cap, and skipped entries do not count, so longer inputs are truncated rather than rejected.
     */
    static final int RESOLVED_ITEMS = 5, MAIN_RUNS = 20, ACTIVITY_EVENTS = 6, USAGE_ROWS = 6;
    /**
     * SERIES_POINTS is the exact length each half-hour array must have (48 points, which is 24
     * hours at the default 30-minute interval). SERIES_DAYS caps the daily entries that are kept.
     */
    static final int SERIES_POINTS = 48, SERIES_DAYS = 7;
    /**
     * Metrics whose key appears in this map also get a compact gauge entry in usage. Gauges follow
     * the order of the metrics array, not the order of this map.
     */
    static final Map<String, String> GAUGES = new LinkedHashMap<>();
    /**
     * The only severity values passed through as supplied. Any other value is replaced by a
     * derived one in severity, or by "warning" in resolved.
     */
    static final List<String> SEVERITIES = Arrays.asList("critical", "warning", "info");
    static {
        GAUGES.put("requests", "Req");
        GAUGES.put("cpuMs", "CPU");
        GAUGES.put("d1RowsRead", "D1 rd");
        GAUGES.put("d1RowsWritten", "D1 wr");
    }

    // Reads a string field with control characters replaced by spaces; non-strings give "".
    static String text(JSONObject parent, String key) {
        // A null parent is allowed, so callers can pass optJSONObject results straight in without
        // checking them first.
        Object raw = parent == null ? null : parent.opt(key);
        if (!(raw instanceof String)) return "";
        // The replacement runs before trim, so control characters at the edges become spaces and
        // are then removed; for example "\tok\n" becomes "ok".
        return ((String) raw).replaceAll("[\\p{Cntrl}]", " ").trim();
    }

    /**
     * Formats a non-negative whole number with the locale's digit grouping. Missing, fractional,
     * negative, non-finite or too-large values give an em dash; for example 1234567 gives
     * "1,234,567" in an English locale, and 2.5 gives "—".
     */
    static String count(JSONObject parent, String key) {
        Object raw = parent == null ? null : parent.opt(key);
        if (!(raw instanceof Number)) return "—";
        double value = ((Number) raw).doubleValue();
        // 9007199254740991 is 2^53 − 1, the largest value up to which every integer is exactly
        // representable as a double.
        return Double.isFinite(value) && value >= 0 && value <= 9007199254740991d && value == Math.floor(value)
            ? NumberFormat.getIntegerInstance().format(value) : "—";
    }

    /**
     * Unwraps the envelope. It returns the section's "data" object only when the section's state
     * is "ready", and null otherwise; callers treat null as unavailable.
     */
    static JSONObject ready(JSONObject snapshot, String key) {
        JSONObject value = snapshot.optJSONObject(key);
        return value != null && "ready".equals(text(value, "state")) ? value.optJSONObject("data") : null;
    }

    /**
     * Label for a section that is not ready. Only an explicit "not-connected" state is told apart;
     * an absent section or any other state reads "Unavailable".
     */
    static String unavailable(JSONObject snapshot, String key) {
        JSONObject value = snapshot.optJSONObject(key);
        return value != null && "not-connected".equals(text(value, "state")) ? "Not connected" : "Unavailable";
    }

    /**
     * Uses the default locale and time zone with the short date and time styles.
     */
    static String time(long epochMillis) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(epochMillis));
    }

    /**
     * Returns a " · <time>" suffix for a summary line, or an empty string when checkedAt is
     * missing or not positive.
     */
    static String sourceTime(JSONObject snapshot, String key) {
        JSONObject value = snapshot.optJSONObject(key);
        long checkedAt = value == null ? 0 : value.optLong("checkedAt", 0);
        return checkedAt > 0 ? " · " + time(checkedAt) : "";
    }

    /**
     * Maps a non-ready development section to a one-line reason. The checks on the error code run
     * in order: any code ending in _RATE_LIMITED, then 401 or 403, then any other HTTP_xyz code
     * shown by its digits (so "HTTP_502" gives "GitHub error 502"), then a timeout. A blank or
     * unrecognised code reads "no response".
     */
    static String activityReason(JSONObject source) {
        if (source == null) return "GitHub activity unavailable · no reading";
        if ("not-connected".equals(text(source, "state"))) return "GitHub activity not connected";
        String code = text(source, "errorCode");
        String cause = code.endsWith("_RATE_LIMITED") ? "rate limited"
            : code.equals("HTTP_401") || code.equals("HTTP_403") ? "access denied"
            : code.matches("HTTP_[1-5][0-9][0-9]") ? "GitHub error " + code.substring(5)
            : code.equals("SOURCE_TIMEOUT") ? "timed out" : "no response";
        return "GitHub activity unavailable · " + cause;
    }

    /**
     * Builds the activity block. A section that is not ready takes its reason from activityReason.
     * A ready section that lacks an events array gets the "not provided by server" reason instead.
     */
    static JSONObject activity(JSONObject snapshot, long now) throws Exception {
        JSONObject source = snapshot.optJSONObject("development");
        JSONObject data = ready(snapshot, "development");
        JSONArray events = data == null ? null : data.optJSONArray("events");
        long checkedAt = source == null ? 0 : source.optLong("checkedAt", 0);
        JSONObject out = new JSONObject()
            .put("checkedAt", checkedAt > 0 && checkedAt <= now + 60000 ? checkedAt : 0);
        if (data == null || events == null) {
            // state stays "not-connected" only when the source says so. A source that is ready but
            // has no events array still counts as "unavailable".
            String state = source == null ? "unavailable"
                : "not-connected".equals(text(source, "state")) ? "not-connected" : "unavailable";
            String reason = data == null ? activityReason(source)
                : "GitHub activity unavailable · not provided by server";
            return out.put("state", state)
                .put("reason", reason)
                .put("active", 0).put("events", new JSONArray());
        }
        JSONArray clean = new JSONArray();
        // Stops once ACTIVITY_EVENTS cleaned entries exist. Entries that are skipped do not use up
        // a slot.
        for (int index = 0; index < events.length() && clean.length() < ACTIVITY_EVENTS; index++) {
            JSONObject item = events.optJSONObject(index);
            if (item == null) continue;
            String summary = text(item, "text");
            String state = text(item, "state");
            long at = item.optLong("at", 0);
            // An event is kept only if it has non-empty text and a positive timestamp.
            if (summary.isEmpty() || at <= 0) continue;
            // Clips to 119 characters plus an ellipsis, so the result is at most 120 characters.
            // The title on the next lines is clipped the same way to at most 80.
            if (summary.length() > 120) summary = summary.substring(0, 119) + "…";
            String title = text(item, "title");
            if (title.length() > 80) title = title.substring(0, 79) + "…";
            Object prValue = item.opt("pr");
            clean.put(new JSONObject()
                .put("kind", text(item, "kind"))
                .put("text", summary)
                .put("title", title)
                .put("state", Arrays.asList("ok", "active", "attention", "fail").contains(state) ? state : "attention")
                .put("pr", prValue instanceof Number && ((Number) prValue).longValue() > 0
                    ? ((Number) prValue).longValue() : 0)
                .put("at", at));
        }
        // A negative activeActivity count is clamped to 0.
        int active = data.optInt("activeActivity", 0);
        return out.put("state", "ready").put("reason", "")
            .put("active", Math.max(0, active)).put("events", clean);
    }

    /**
     * Formats a value that is already in percent units, and values above 100 are allowed. For
     * example 0.004 gives "<0.01%", 0.5 gives "0.50%", 3.14 gives "3.1%" and 42.6 gives "43%".
     * Non-numeric, negative or non-finite values give "—".
     */
    static String percent(Object value) {
        if (!(value instanceof Number)) return "—";
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0) return "—";
        if (number == 0) return "0%";
        if (number < 0.01) return "<0.01%";
        String text = number < 1 ? String.format(Locale.ROOT, "%.2f", number)
            : number < 10 ? String.format(Locale.ROOT, "%.1f", number) : Long.toString(Math.round(number));
        return text + "%";
    }

    /**
     * Byte amounts use decimal units, where 1 kB is 1000 bytes. For example 2000000000 gives "2
     * GB", 1500000000 gives "1.50 GB", 2500000 gives "2.5 MB" and 999499 gives "999 kB". Other
     * units round to a whole grouped number, and " ms" is added only for "ms".
     */
    static String amount(Object value, String unit) {
        if (!(value instanceof Number)) return "—";
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < 0 || number > 9007199254740991d) return "—";
        if ("bytes".equals(unit)) {
            // Exact whole gigabytes skip the decimals, so 3000000000 prints "3 GB" rather than
            // "3.00 GB".
            if (number >= 1_000_000_000 && number % 1_000_000_000 == 0)
                return Math.round(number / 1_000_000_000) + " GB";
            if (number >= 1_000_000_000) return String.format(Locale.ROOT, "%.2f GB", number / 1_000_000_000);
            if (number >= 1_000_000) return String.format(Locale.ROOT, "%.1f MB", number / 1_000_000);
            return NumberFormat.getIntegerInstance().format(Math.round(number / 1000)) + " kB";
        }
        String text = NumberFormat.getIntegerInstance().format(Math.round(number));
        return "ms".equals(unit) ? text + " ms" : text;
    }

    /**
     * Byte allowances are formatted by amount. Other units pass the truncated long to
     * WidgetRows.compact, with " ms" added for millisecond units.
     */
    static String allowance(Object value, String unit) {
        if (!(value instanceof Number)) return "—";
        long number = ((Number) value).longValue();
        if ("bytes".equals(unit)) return amount(value, unit);
        return WidgetRows.compact(number) + ("ms".equals(unit) ? " ms" : "");
    }

    /**
     * Reads metric[window][field]. A missing window or an explicit JSON null gives null, which
     * percent and amount then show as "—".
     */
    private static Object part(JSONObject metric, String window, String field) {
        JSONObject value = metric.optJSONObject(window);
        return value == null || value.isNull(field) ? null : value.opt(field);
    }

    /**
     * Builds the usage block from the "usage" section, which is unwrapped inline rather than
     * through ready. When there is no metrics array, a reason is returned instead of rows;
     * otherwise each metric becomes a display row, and known keys also become gauges.
     */
    static JSONObject usage(JSONObject snapshot, long now) throws Exception {
        JSONObject source = snapshot.optJSONObject("usage");
        JSONObject out = new JSONObject()
            .put("checkedAt", source == null ? 0 : source.optLong("checkedAt", 0) > 0
                && source.optLong("checkedAt", 0) <= now + 60000 ? source.optLong("checkedAt", 0) : 0);
        JSONObject data = source != null && "ready".equals(text(source, "state"))
            ? source.optJSONObject("data") : null;
        JSONArray metrics = data == null ? null : data.optJSONArray("metrics");
        JSONArray rows = new JSONArray();
        if (metrics == null) {
            String state = source == null ? "" : text(source, "state");
            String code = source == null ? "" : text(source, "errorCode");
            // Two known error codes get their own wording. Any other code is added only if it
            // looks like an uppercase code of at most 40 characters; anything else is left out of
            // the reason.
            String fallback = "STALE_READING".equals(code)
                ? "Cloudflare usage unavailable · last hourly reading over 2 hours old"
                : "NOT_COLLECTED".equals(code)
                    ? "Cloudflare usage unavailable · first hourly reading pending"
                    : "Cloudflare usage unavailable" + (code.matches("[A-Z0-9_]{1,40}") ? " · " + code : "");
            return out.put("state", "not-connected".equals(state) ? "not-connected" : "unavailable")
                .put("reason", source == null ? "Cloudflare usage unavailable · not provided by server"
                    : "not-connected".equals(state) ? "Cloudflare usage not connected" : fallback)
                .put("summary", "").put("rows", rows);
        }
        JSONObject windows = data.optJSONObject("windows");
        JSONObject month = windows == null ? null : windows.optJSONObject("month");
        String elapsed = month == null ? "—" : percent(month.opt("elapsedPercent"));
        String cycleLabel = month == null ? "" : text(month, "label");
        // The billing-cycle label is used only when the basis says so and the label is 1 to 32
        // letters, digits or spaces. Otherwise rows say "Month".
        boolean billingCycle = month != null && "billing-cycle".equals(text(month, "basis"))
            && cycleLabel.matches("[A-Za-z0-9 ]{1,32}");
        String monthText = billingCycle ? cycleLabel : "Month";
        JSONArray gauges = new JSONArray();
        Object elapsedValue = month == null ? null : month.opt("elapsedPercent");
        // elapsed is -1 when elapsedPercent is not numeric, so readers can tell a missing value
        // from 0.
        out.put("elapsed", elapsedValue instanceof Number ? ((Number) elapsedValue).doubleValue() : -1)
            .put("cycleLabel", billingCycle ? cycleLabel : "");
        out.put("gauges", gauges);
        // Stops after USAGE_ROWS rows. Rows for unavailable metrics count toward that limit.
        for (int index = 0; index < metrics.length() && rows.length() < USAGE_ROWS; index++) {
            JSONObject metric = metrics.optJSONObject(index);
            if (metric == null) continue;
            String labelText = text(metric, "label");
            String unit = text(metric, "unit");
            String level = text(metric, "level");
            // Metrics with an empty label or a label over 40 characters are dropped entirely and
            // produce no row.
            if (labelText.isEmpty() || labelText.length() > 40) continue;
            // A metric that is not ready still gets a row, which marks it as unavailable rather
            // than showing it as a zero reading.
            if (!"ready".equals(text(metric, "state"))) {
                String code = text(metric, "errorCode");
                rows.put(new JSONObject()
                    .put("id", "usage:" + labelText).put("title", labelText + " · unavailable")
                    .put("detail", "No reading" + (code.matches("[A-Z0-9_]{1,40}") ? " (" + code + ")" : "")
                        + "; not counted as zero").put("color", ""));
                continue;
            }
            // Rows and gauges are flagged yellow (and "hot") only for the "attention" or "over"
            // levels.
            String color = "attention".equals(level) || "over".equals(level) ? "yellow" : "";
            // Byte metrics describe current storage size. They use the "current" window, never
            // produce a gauge, and show an optional database count, with "database" made plural
            // for any count other than 1.
            if ("bytes".equals(unit)) {
                Object databases = metric.opt("databases");
                rows.put(new JSONObject().put("id", "usage:" + labelText).put("color", color)
                    .put("title", labelText + " " + amount(part(metric, "current", "value"), unit))
                    .put("detail", percent(part(metric, "current", "percent")) + " of "
                        + allowance(metric.opt("allowance"), unit) + " included · current size"
                        + (databases instanceof Number ? " · " + ((Number) databases).longValue()
                            + " database" + (((Number) databases).longValue() == 1 ? "" : "s") : "")));
                continue;
            }
            String key = text(metric, "key");
            String compactLabel = GAUGES.get(key);
            Object percentPart = part(metric, "month", "percent");
            if (compactLabel != null) {
                JSONObject gauge = new JSONObject().put("key", key).put("label", compactLabel);
                // The numeric gauge percent is kept only when it is finite and non-negative;
                // otherwise it is JSON null. The text still goes through percent, which shows "—"
                // in that case.
                Object gaugePercent = percentPart instanceof Number
                    && Double.isFinite(((Number) percentPart).doubleValue())
                    && ((Number) percentPart).doubleValue() >= 0
                    ? ((Number) percentPart).doubleValue() : JSONObject.NULL;
                gauges.put(gauge
                    .put("percent", gaugePercent)
                    .put("text", percent(percentPart))
                    .put("hot", !color.isEmpty()));
            }
            // Three-line detail: today's value and share, then the seven-day value and share, then
            // the month value against the monthly allowance.
            rows.put(new JSONObject().put("id", "usage:" + labelText).put("color", color)
                .put("title", labelText + " today " + amount(part(metric, "day", "value"), unit))
                .put("detail", percent(part(metric, "day", "percent")) + " of daily share\n7d "
                    + amount(part(metric, "week", "value"), unit) + " (" + percent(part(metric, "week", "percent"))
                    + " of weekly share)\n" + monthText + " " + amount(part(metric, "month", "value"), unit)
                    + " (" + percent(percentPart) + " of "
                    + allowance(metric.opt("monthlyAllowance"), unit) + ")"));
        }
        // The regex at the cycle-label check guarantees cycleLabel is non-empty when billingCycle
        // is true, so charAt(0) is valid. For example "Cycle ends 12" becomes "cycle ends 12" in
        // the summary.
        return out.put("state", "ready").put("reason", "").put("rows", rows)
            .put("summary", "Workers Paid allowance · account-wide, UTC · " + elapsed + " of "
                + (billingCycle ? "billing cycle elapsed · " + Character.toLowerCase(cycleLabel.charAt(0))
                + cycleLabel.substring(1) : "month elapsed"));
    }

    /**
     * Returns a timestamp only if it is a positive number at most one minute ahead of now, and 0
     * otherwise; fractional values are truncated.
     */
    static long time(JSONObject source, String key, long now) {
        Object value = source == null ? null : source.opt(key);
        if (!(value instanceof Number)) return 0;
        long epoch = ((Number) value).longValue();
        return epoch > 0 && epoch <= now + 60000 ? epoch : 0;
    }

    /**
     * Applies the same whole-number rule as count but returns a long or JSONObject.NULL, so the
     * output keeps an explicit null rather than a dash.
     */
    static Object whole(Object raw) {
        if (!(raw instanceof Number)) return JSONObject.NULL;
        double value = ((Number) raw).doubleValue();
        return Double.isFinite(value) && value >= 0 && value <= 9007199254740991d && value == Math.floor(value)
            ? ((Number) raw).longValue() : JSONObject.NULL;
    }

    /**
     * Green always gives no severity. Otherwise a valid supplied severity wins. If not, red or a
     * confirmed failure is "critical"; a required row (the default) that is not a coverage limit
     * is "warning"; anything else is "info".
     */
    static String severity(JSONObject item, String supplied) {
        String color = text(item, "color");
        if ("green".equals(color)) return "";
        if (SEVERITIES.contains(supplied)) return supplied;
        if ("red".equals(color) || item.optBoolean("confirmedFailure", false)) return "critical";
        return item.optBoolean("required", true) && !item.optBoolean("coverageLimit", false)
            ? "warning" : "info";
    }

    /**
     * Returns a ready-to-emit failure envelope, or null when the section exists and is ready. A
     * null result is what lets callers then use getJSONObject without it throwing. An absent
     * section gives state "absent"; an error code is kept only if it matches the safe pattern.
     */
    private static JSONObject part(JSONObject snapshot, String key) throws Exception {
        JSONObject section = snapshot.optJSONObject(key);
        if (section == null) return new JSONObject().put("state", "absent");
        if (!"ready".equals(text(section, "state"))) {
            String code = text(section, "errorCode");
            return new JSONObject().put("state", "unavailable")
                .put("errorCode", code.matches("[A-Z0-9_]{1,40}") ? code : "");
        }
        return null;
    }

    /**
     * The array must have exactly the expected length, or null is returned. Individual bad entries
     * become JSON null through whole rather than rejecting the whole array.
     */
    private static JSONArray counts(JSONArray raw, int expected) {
        if (raw == null || raw.length() != expected) return null;
        JSONArray out = new JSONArray();
        for (int index = 0; index < expected; index++) out.put(whole(raw.opt(index)));
        return out;
    }

    static JSONObject series(JSONObject snapshot) throws Exception {
        JSONObject failed = part(snapshot, "series");
        if (failed != null) return failed;
        JSONObject raw = snapshot.getJSONObject("series");
        JSONObject halfHour = raw.optJSONObject("halfHour");
        JSONArray requests = halfHour == null ? null : counts(halfHour.optJSONArray("requests"), SERIES_POINTS);
        JSONArray errors = halfHour == null ? null : counts(halfHour.optJSONArray("errors"), SERIES_POINTS);
        JSONArray daily = raw.optJSONArray("daily");
        JSONArray cleanDaily = new JSONArray();
        // All three arrays must be present; otherwise the whole series is reported as
        // INVALID_SERIES.
        if (requests == null || errors == null || daily == null)
            return new JSONObject().put("state", "unavailable").put("errorCode", "INVALID_SERIES");
        for (int index = 0; index < daily.length() && cleanDaily.length() < SERIES_DAYS; index++) {
            JSONObject day = daily.optJSONObject(index);
            // text accepts a null day, so the null check can come on the next line.
            String labelText = text(day, "day");
            // Only the yyyy-mm-dd shape is checked; the date itself is not validated.
            if (day == null || !labelText.matches("\\d{4}-\\d{2}-\\d{2}")) continue;
            cleanDaily.put(new JSONObject().put("day", labelText)
                .put("requests", whole(day.opt("requests"))).put("errors", whole(day.opt("errors")))
                .put("measured", Math.max(0, day.optInt("measured", 0)))
                .put("expected", Math.max(0, day.optInt("expected", 0)))
                .put("active", whole(day.opt("active24hMax"))));
        }
        // halfHour is non-null here, because requests could only be non-null if it was. The
        // interval defaults to 1800000 ms, which is 30 minutes.
        return new JSONObject().put("state", "ready").put("end", halfHour.optLong("end", 0))
            .put("intervalMs", halfHour.optLong("intervalMs", 1800000)).put("requests", requests)
            .put("errors", errors).put("measured", Math.max(0, halfHour.optInt("measured", 0)))
            .put("daily", cleanDaily);
    }

    /**
     * limit is the total length including the ellipsis; for example clip("abcdef", 4) gives
     * "abc…". limit must be at least 1.
     */
    private static String clip(String value, int limit) {
        return value.length() > limit ? value.substring(0, limit - 1) + "…" : value;
    }

    static JSONObject resolved(JSONObject snapshot, long now) throws Exception {
        JSONObject failed = part(snapshot, "recentlyResolved");
        if (failed != null) return failed;
        JSONObject raw = snapshot.getJSONObject("recentlyResolved");
        JSONArray source = raw.optJSONArray("items");
        JSONArray clean = new JSONArray();
        for (int index = 0; source != null && index < source.length() && clean.length() < RESOLVED_ITEMS;
                index++) {
            JSONObject item = source.optJSONObject(index);
            String componentText = text(item, "component");
            // time accepts a null item, so both timestamps can be read before the null check
            // below.
            long startedAt = time(item, "startedAt", now);
            long resolvedAt = time(item, "resolvedAt", now);
            // An item is kept only if it has a component and a valid resolution time. startedAt
            // may be 0.
            if (item == null || componentText.isEmpty() || resolvedAt <= 0) continue;
            String severityText = text(item, "severity");
            JSONArray rawHistory = item.optJSONArray("history");
            JSONArray history = new JSONArray();
            // Looks at no more than the first three history entries. Null entries are skipped
            // without reading further, so fewer than three may be kept.
            for (int step = 0; rawHistory != null && step < Math.min(3, rawHistory.length()); step++) {
                JSONObject transition = rawHistory.optJSONObject(step);
                if (transition == null) continue;
                history.put(new JSONObject().put("at", time(transition, "at", now))
                    .put("color", text(transition, "color"))
                    .put("symptom", clip(text(transition, "symptom"), 200)));
            }
            clean.put(new JSONObject().put("component", clip(componentText, 80))
                .put("severity", SEVERITIES.contains(severityText) ? severityText : "warning")
                .put("startedAt", startedAt).put("resolvedAt", resolvedAt)
                .put("durationMs", startedAt > 0 ? Math.max(0, resolvedAt - startedAt) : 0)
                .put("resolution", "retired".equals(text(item, "resolution")) ? "retired" : "resolved")
                .put("brief", clip(text(item, "brief"), 80))
                .put("symptom", clip(text(item, "symptom"), 240))
                .put("impact", clip(text(item, "impact"), 200)).put("history", history));
        }
        return new JSONObject().put("state", "ready").put("items", clean)
            .put("total", Math.max(clean.length(), raw.optInt("total", clean.length())))
            .put("complete", raw.optBoolean("complete", true));
    }

    static JSONObject rooms(JSONObject snapshot, long now) throws Exception {
        JSONObject failed = part(snapshot, "rooms");
        if (failed != null) return failed;
        JSONObject raw = snapshot.getJSONObject("rooms");
        Object live = whole(raw.opt("live"));
        // A missing, fractional or negative live count makes the section unavailable with
        // INVALID_COUNT.
        return live == JSONObject.NULL
            ? new JSONObject().put("state", "unavailable").put("errorCode", "INVALID_COUNT")
            : new JSONObject().put("state", "ready").put("live", live)
                .put("checkedAt", time(raw, "checkedAt", now));
    }

    static JSONArray mainRuns(JSONObject snapshot, long now) throws Exception {
        JSONObject data = ready(snapshot, "development");
        JSONArray raw = data == null ? null : data.optJSONArray("mainRuns");
        // Returns null when development is not ready or has no mainRuns array. project then leaves
        // the key out instead of writing an empty list.
        if (raw == null) return null;
        JSONArray out = new JSONArray();
        for (int index = 0; index < raw.length() && out.length() < MAIN_RUNS; index++) {
            JSONObject run = raw.optJSONObject(index);
            if (run == null) continue;
            out.put(new JSONObject().put("name", clip(text(run, "name"), 40))
                .put("conclusion", text(run, "conclusion")).put("at", time(run, "at", now))
                .put("deployment", run.optBoolean("deployment", false)));
        }
        return out;
    }

    /**
     * The supplied status is trusted only if it is a known value and matches the color: "failure"
     * exactly when red, and "healthy" exactly when green. Otherwise the status is derived from the
     * color. For example, "healthy" with yellow gives "unverified", and "attention" with red gives
     * "failure".
     */
    static String statusKind(JSONObject statusLine) {
        if (statusLine == null) return "unverified";
        String status = text(statusLine, "status");
        String level = text(statusLine, "color");
        if (!Arrays.asList("healthy", "attention", "unverified", "failure").contains(status)
                || "failure".equals(status) != "red".equals(level)
                || "healthy".equals(status) != "green".equals(level))
            return "green".equals(level) ? "healthy" : "red".equals(level) ? "failure" : "unverified";
        return status;
    }

    /**
     * getJSONObject and getLong throw when account, checkedAt or health is missing. The snapshot
     * is rejected unless it has a name and email and checkedAt is no more than one minute ahead of
     * now and no more than ten minutes (600000 ms) behind it.
     */
    static JSONObject project(JSONObject snapshot, long now) throws Exception {
        JSONObject account = snapshot.getJSONObject("account");
        String name = text(account, "name"), email = text(account, "email");
        long checkedAt = snapshot.getLong("checkedAt");
        if (name.isEmpty() || email.isEmpty() || checkedAt <= 0 || checkedAt > now + 60000
                || checkedAt < now - 600000) {
            throw new Exception("Invalid owner snapshot");
        }
        JSONObject health = snapshot.getJSONObject("health"), stats = health.optJSONObject("stats");
        boolean healthy = "healthy".equals(text(health, "status"));
        JSONObject traffic = ready(snapshot, "traffic"), development = ready(snapshot, "development");
        JSONObject analytics = ready(snapshot, "analytics"), release = ready(snapshot, "release");
        String trafficText = traffic == null ? unavailable(snapshot, "traffic")
            : count(traffic, "requests") + " requests / " + count(traffic, "errors") + " errors";
        String activity = unavailable(snapshot, "development");
        String deployment = activity;
        // When development is ready, a running deployment run found in the loop below takes the
        // place of the latest-deployment text.
        if (development != null) {
            JSONArray active = development.optJSONArray("active"), pulls = development.optJSONArray("openPulls");
            activity = active == null || pulls == null ? "Unavailable"
                : active.length() + " running · " + pulls.length() + " open PRs";
            JSONObject latest = development.optJSONObject("latestDeployment");
            deployment = latest == null ? "No recent deployment"
                : "Latest: " + (text(latest, "status").equals("completed")
                    ? text(latest, "conclusion") : text(latest, "status"));
            for (int index = 0; active != null && index < active.length(); index++) {
                JSONObject run = active.optJSONObject(index);
                if (run != null && run.optBoolean("deployment", false)) {
                    deployment = "Deploy: " + text(run, "status");
                    break;
                }
            }
        }
        String games = unavailable(snapshot, "analytics");
        // Game metrics are shown only for version 1 data with the expected scope; anything else
        // keeps the unavailable label.
        if (analytics != null && analytics.optInt("version") == 1
                && "current-shared-campaigns".equals(text(analytics, "scope"))) {
            JSONObject metrics = analytics.optJSONObject("metrics");
            games = count(metrics, "sessions") + " sessions · "
                + count(metrics, "transactionCount") + " transactions";
        }
        String commit = release == null ? "Unavailable" : text(release, "commit");
        // Only a full 40-character lowercase hex commit is accepted, and it is shortened to 7
        // characters. Anything else shows "Unavailable".
        if (release != null) commit = commit.matches("[a-f0-9]{40}") ? commit.substring(0, 7) : "Unavailable";

        JSONObject out = new JSONObject().put("name", name).put("email", email).put("checkedAt", checkedAt)
            .put("healthy", healthy)
            .put("health", "STATUS UNVERIFIED")
            .put("active", count(stats, "active5m")).put("accounts", count(stats, "accounts"))
            .put("campaigns", count(stats, "sharedCampaigns")).put("backups", count(stats, "cloudBackups"))
            .put("traffic", trafficText).put("trafficTime", sourceTime(snapshot, "traffic"))
            .put("development", activity).put("deployment", deployment)
            .put("developmentTime", sourceTime(snapshot, "development")).put("games", games)
            .put("gamesTime", sourceTime(snapshot, "analytics")).put("commit", commit);
        out.put("activity", activity(snapshot, now));
        out.put("usage", usage(snapshot, now));
        out.put("snapshotId", snapshot.optLong("snapshotId", 0));
        JSONObject statusLine = snapshot.optJSONObject("overall");
        out.put("statusColor", statusLine == null ? "yellow" : text(statusLine, "color"))
            .put("overallReason", statusLine == null ? "Component coverage unavailable"
                : text(statusLine, "reason"));
        // statusKind reconciles status with color, so the headline below cannot say healthy while
        // the color says otherwise.
        String statusKind = statusKind(statusLine);
        out.put("statusKind", statusKind);
        if (statusLine != null) {
            out.put("health", "healthy".equals(statusKind) ? "HEALTHY AT LAST CHECK"
                : "failure".equals(statusKind) ? "CONFIRMED ERROR"
                : "attention".equals(statusKind) ? "NEEDS ATTENTION"
                : "STATUS UNVERIFIED");
        }
        JSONArray statusNotes = statusLine == null ? null : statusLine.optJSONArray("notes");
        JSONArray quickNotes = new JSONArray();
        // Looks at no more than the first five notes. Blank notes are dropped, and long ones are
        // clipped to 80 characters.
        for (int index = 0; statusNotes != null && index < Math.min(5, statusNotes.length()); index++) {
            String note = statusNotes.optString(index, "").replaceAll("[\\p{Cntrl}]", " ").trim();
            if (!note.isEmpty()) {
                if (note.length() > 80) note = note.substring(0, 79) + "…";
                quickNotes.put(note);
            }
        }
        out.put("overallNotes", quickNotes);

        JSONObject monitoring = snapshot.optJSONObject("monitoring");
        JSONObject daily = snapshot.optJSONObject("dailyReport");
        JSONObject automation = snapshot.optJSONObject("developmentStatus");
        out.put("log", monitoring == null ? "No scheduled monitoring entry yet" : text(monitoring, "summary"));
        JSONArray recentEntries = snapshot.optJSONArray("recentEntries");
        JSONArray clean = new JSONArray();
        // Keeps up to the first three recent entries, skipping null ones without reading further.
        for (int index = 0; recentEntries != null && index < Math.min(3, recentEntries.length()); index++) {
            JSONObject raw = recentEntries.optJSONObject(index);
            if (raw != null) {
                clean.put(new JSONObject().put("summary", text(raw, "summary"))
                    .put("observedAt", raw.optLong("observedAt")));
            }
        }
        out.put("recentEntries", clean);
        out.put("report", daily == null ? "No daily report yet" : text(daily, "summary"));
        if (automation != null) {
            JSONObject task = automation.optJSONObject("task");
            JSONObject warning = automation.optJSONObject("warning");
            // The warning text is the message and the next action joined by a space. It is empty
            // when there is no warning object.
            out.put("warning", warning == null ? "" : text(warning, "message") + " "
                + text(warning, "nextAction"));
            if (task != null) {
                JSONObject cleanTask = new JSONObject();
                // Every task field is present in the output: string fields default to an empty
                // string and the numeric fields below default to 0.
                for (String key : new String[]{"id", "title", "objective", "phase", "progress", "state",
                        "blocker", "nextAction"})
                    cleanTask.put(key, text(task, key));
                for (String key : new String[]{"revision", "startedAt", "heartbeatAt", "progressAt",
                        "completedAt", "totalElapsedMs", "unobservedMs"})
                    cleanTask.put(key, task.optLong(key, 0));
                out.put("task", cleanTask.put("active", task.optBoolean("active", false)));
            }
        }

        JSONArray rows = snapshot.optJSONArray("diagnostics"), cleanRows = new JSONArray();
        // Looks at no more than the first 30 diagnostics rows.
        for (int index = 0; rows != null && index < Math.min(30, rows.length()); index++) {
            JSONObject item = rows.optJSONObject(index);
            if (item == null) continue;
            JSONObject cleanRow = new JSONObject();
            for (String key : new String[]{"component", "color", "state", "symptom", "impact", "action",
                    "errorCode", "brief"})
                cleanRow.put(key, text(item, key));
            long lastAt = item.optLong("lastAt", 0);
            // lastAt becomes 0 when it is not positive or is more than one minute in the future.
            cleanRow.put("lastAt", lastAt <= 0 || lastAt > now + 60000 ? 0 : lastAt);
            cleanRow.put("required", item.optBoolean("required", true))
                .put("coverageLimit", item.optBoolean("coverageLimit", false));
            cleanRow.put("confirmedFailure", item.optBoolean("confirmedFailure", false))
                .put("retainedFailure", item.optBoolean("retainedFailure", false));
            cleanRow.put("firstOccurredAt", time(item, "firstOccurredAt", now))
                .put("durationMs", Math.max(0, item.optLong("durationMs", 0)));
            cleanRow.put("errorCount", whole(item.opt("errorCount")))
                .put("requestCount", whole(item.opt("requestCount")));
            // severity reads required, coverageLimit, confirmedFailure and color from cleanRow, so
            // those fields must already be set at this point.
            cleanRow.put("severity", severity(cleanRow, text(item, "severity")));
            // If several rows share this component name, the last one wins.
            if ("Worker execution errors".equals(text(item, "component"))) {
                out.put("errorsColor", text(item, "color")).put("errorsState", text(item, "state"));
            }
            cleanRows.put(cleanRow);
        }
        out.put("diagnostics", cleanRows);
        // Each section builder returns its own state envelope, so a section that is not ready
        // shows up as a state value rather than being left out.
        out.put("series", series(snapshot));
        out.put("resolved", resolved(snapshot, now));
        out.put("rooms", rooms(snapshot, now));
        JSONArray runs = mainRuns(snapshot, now);
        if (runs != null) out.put("mainRuns", runs);
        out.put("activeAccounts24h", count(stats, "active24h"));
        if (development != null) {
            JSONObject deployed = development.optJSONObject("latestDeployment");
            // deployedAt is written only when development is ready, and it is 0 when there is no
            // deployment.
            out.put("deployedAt", deployed == null ? 0 : time(deployed, "updatedAt", now));
        }
        JSONObject github = snapshot.optJSONObject("development"), cloudflare = snapshot.optJSONObject("traffic");
        // Names each source that marks its reading as reused, with its clock time from
        // WidgetRows.clock. The separator appears only when both sources are listed.
        out.put("reused", (github != null && github.optBoolean("reused", false)
            ? "GitHub " + WidgetRows.clock(github.optLong("checkedAt")) : "")
            + (cloudflare != null && cloudflare.optBoolean("reused", false)
                ? (github != null && github.optBoolean("reused", false) ? " · " : "")
                + "Cloudflare " + WidgetRows.clock(cloudflare.optLong("checkedAt")) : ""));
        if (daily != null) {
            JSONArray gaps = daily.optJSONArray("gaps");
            // reportGaps is -1 when the gaps array is missing, which tells it apart from a report
            // with zero gaps.
            out.put("reportDay", text(daily, "day")).put("reportGaps", gaps == null ? -1 : gaps.length());
        }

        JSONArray servicesRaw = health.optJSONArray("checks");
        StringBuilder services = new StringBuilder();
        // Joins each check as "name: status" with " · " between them. With no checks the fallback
        // text is used.
        for (int index = 0; servicesRaw != null && index < servicesRaw.length(); index++) {
            JSONObject service = servicesRaw.getJSONObject(index);
            if (index > 0) services.append(" · ");
            services.append(text(service, "name")).append(": ").append(text(service, "status"));
        }
        out.put("services", services.length() == 0 ? "Service checks unavailable" : services.toString());
        return out;
    }
}
