/*
 * Keeps each widget's companion-card choices as a JSON string in a private SharedPreferences file,
 * under the key "instance-" plus the widget id, and builds complete choice sets from named
 * presets. presetOf compares a choice set with every preset, field by field, so a screen can show
 * which preset it equals or show "Custom". label and presetNote turn stored values and preset
 * names into display text. preserveLegacyDefaults runs until the "defaults-v2" flag is stored. It
 * gives the "Development" preset to listed widgets that had nothing saved when the app was updated
 * in place, so read's fallback to "Agent activity" reaches only widgets added later.
 */
package com.selbetro.lootsplit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

/** Persistent per-widget companion-card presentation choices. */
final class CompanionSettings {
    private static final String FILE = "widget-presentation";
    /**
     * Flag key: once true, both preserveLegacyDefaults overloads return at once.
     */
    private static final String DEFAULTS_V2 = "defaults-v2";
    static final String LEGACY_DEFAULT = "Development";
    /**
     * read uses this when a widget has no entry or its entry does not parse, and presetOf reports
     * it for null choices.
     */
    static final String DEFAULT_PRESET = "Agent activity";
    /**
     * Each entry needs a matching case in label, or the raw value is shown.
     */
    static final String[] CATEGORIES = {"health", "analytics", "traffic", "task", "timer", "log",
            "warning", "report", "activity", "incident", "summary"};
    /**
     * presetOf tries these in this order and returns the first match; no two presets build the
     * same five fields, so the order does not change the result.
     */
    static final String[] PRESETS = {"Agent activity", "Development", "Server Health", "Analytics", "Quick Actions", "Status + charts"};
    static final String[] CHARTS = {"off", "on"};
    static final String[] THEMES = {"terminal", "light", "dark", "system"};
    /**
     * Theme is left out, so changing only the appearance never turns a preset into "Custom".
     */
    static final String[] PRESET_FIELDS = {"first", "second", "charts", "action1", "action2"};

    /** Whether the charts row is switched on. */
    static boolean showsCharts(JSONObject preferences) {
        return preferences != null && "on".equals(preferences.optString("charts"));
    }

    /** Whether either line shows agent activity. */
    static boolean showsActivity(JSONObject preferences) {
        return preferences != null && ("activity".equals(preferences.optString("first"))
                || "activity".equals(preferences.optString("second")));
    }

    /** Return the preset whose saved fields match these choices, or "Custom" after editing. */
    static String presetOf(JSONObject preferences) {
        if (preferences == null) return DEFAULT_PRESET;
        for (String name : PRESETS) {
            JSONObject candidate = preset(name);
            boolean same = true;
            // A missing "charts" field compares as "off", which preset always sets, and other
            // missing fields compare as "". For example, {first: task, second: timer, action1:
            // refresh, action2: settings} with no charts matches "Development".
            for (String field : PRESET_FIELDS) if (!candidate.optString(field).equals(preferences.optString(field, "charts".equals(field) ? "off" : ""))) same = false;
            if (same) return name;
        }
        return "Custom";
    }

    static String label(String value) {
        // A null value goes to the default case and comes back as null; unknown values come back
        // unchanged.
        switch (value == null ? "" : value) {
            case "health": return "Overall health";
            case "analytics": return "Players, accounts and campaigns";
            case "traffic": return "Requests and errors (24 h)";
            case "task": return "Development task";
            case "timer": return "Task timer";
            case "log": return "Latest log entry";
            case "warning": return "Warnings";
            case "report": return "Daily report";
            case "activity": return "Agent activity (GitHub)";
            case "incident": return "Most severe problem";
            case "summary": return "Counts and recoveries (24 h)";
            case "on": return "Show";
            case "off": return "Hide";
            case "terminal": return "Terminal (green on black)";
            case "light": return "Light";
            case "dark": return "Dark";
            case "system": return "Follow system (light or dark)";
            default: return value;
        }
    }

    /**
     * Labels keep the order of values, so a spinner position maps back to the same index in
     * values.
     */
    static String[] labels(String[] values) {
        String[] labels = new String[values.length];
        for (int index = 0; index < values.length; index++) labels[index] = label(values[index]);
        return labels;
    }

    static String presetNote(String name) {
        // "Custom" and any unknown name get the generic text.
        switch (name == null ? "" : name) {
            case "Status + charts": return "The most severe active problem (✕ CRIT, ! WARN) and how long it has lasted, the warning count and problems resolved in 24 hours, plus a requests chart and the last main runs.";
            case "Analytics": return "Players, accounts and campaigns, and 24-hour requests.";
            case "Quick Actions": return "Overall health and the daily report, with Refresh and My account buttons.";
            case "Agent activity": return "GitHub workflow runs and pull requests: ✓ succeeded or merged, ! running or needs attention, ✕ failed. Checks about once a minute while a workflow runs and the screen is on, without waking the phone. The development chat is not shown.";
            case "Server Health": return "Overall health and any warning.";
            case "Development": return "The development task and its timer.";
            default: return "Your own choice of lines and buttons.";
        }
    }

    static boolean light(Context context, String theme) {
        // Because && binds tighter than ||, this is true for "light", or for "system" when the
        // device is not in night mode; "dark", "terminal" and unknown themes give false.
        return "light".equals(theme) || "system".equals(theme)
                && (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) != android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Names outside the chained tests fall to health/report with action2 "settings". For example,
     * "Quick Actions" gives health, report, charts off, refresh, account, and theme "terminal",
     * which every preset sets.
     */
    static JSONObject preset(String name) {
        JSONObject settings = new JSONObject();
        try {
            if ("Status + charts".equals(name)) settings.put("first", "incident").put("second", "summary").put("charts", "on");
            else if ("Agent activity".equals(name)) settings.put("first", "activity").put("second", "activity");
            else settings.put("first", "Development".equals(name) ? "task" : "Analytics".equals(name) ? "analytics" : "health")
                    .put("second", "Development".equals(name) ? "timer" : "Analytics".equals(name) ? "traffic" : "Server Health".equals(name) ? "warning" : "report");
            // Only "Status + charts" sets charts earlier; all other presets store "off"
            // explicitly.
            if (!settings.has("charts")) settings.put("charts", "off");
            settings.put("action1", "refresh").put("action2", "Quick Actions".equals(name) ? "account" : "Status + charts".equals(name) ? "logs" : "settings")
                    .put("theme", "terminal");
        } catch (Exception ignored) {}
        return settings;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static JSONObject read(Context context, int widgetId) {
        // A missing key parses the default preset's own JSON; stored text that fails to parse also
        // falls back to that preset.
        try { return new JSONObject(preferences(context).getString("instance-" + widgetId, preset(DEFAULT_PRESET).toString())); }
        catch (Exception error) { return preset(DEFAULT_PRESET); }
    }

    /**
     * Replaces the widget's whole entry with the given object.
     */
    static void save(Context context, int widgetId, JSONObject settings) {
        // commit() writes synchronously, so the choices are stored before this returns.
        preferences(context).edit().putString("instance-" + widgetId, settings.toString()).commit();
    }

    static void remove(Context context, int widgetId) {
        // apply() stores asynchronously, unlike save's commit().
        preferences(context).edit().remove("instance-" + widgetId).apply();
    }

    /** Give existing widgets the legacy default preset once after an update. */
    static void preserveLegacyDefaults(Context context) {
        SharedPreferences preferences = preferences(context);
        // Skips the package lookup on every call after the flag is stored.
        if (preferences.getBoolean(DEFAULTS_V2, false)) return;
        boolean existing;
        // If the package lookup fails, widgets count as existing, so unsaved ones get the legacy
        // preset and not the new default.
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // An in-place update keeps firstInstallTime and moves lastUpdateTime forward.
            existing = info.lastUpdateTime > info.firstInstallTime;
        } catch (Exception ignored) { existing = true; }
        preserveLegacyDefaults(context, CompanionWidgetProvider.ids(context), existing);
    }

    /**
     * Stamp v2 only after existing v1 widgets have been given their historical default. A fresh install
     * starts v2 with no saved configuration, so its first new widget can default to Agent activity.
     */
    static synchronized void preserveLegacyDefaults(Context context, int[] widgetIds,
                                                    boolean existingWidgets) {
        SharedPreferences preferences = preferences(context);
        // Checked again inside the synchronized method, so a second caller that waited here sees
        // the flag and writes nothing.
        if (preferences.getBoolean(DEFAULTS_V2, false)) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (existingWidgets) {
            for (int widgetId : widgetIds) {
                // Widgets that already have saved choices keep them.
                if (!preferences.contains("instance-" + widgetId)) {
                    editor.putString("instance-" + widgetId, preset(LEGACY_DEFAULT).toString());
                }
            }
        }
        // The flag goes in the same commit as the legacy entries, so they are stored together; a
        // fresh install stores only the flag.
        editor.putBoolean(DEFAULTS_V2, true).commit();
    }
}
