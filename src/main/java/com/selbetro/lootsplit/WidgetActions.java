/*
 * Maps widget action names to destination keys, row labels and button labels, and builds the
 * PendingIntent that a widget control fires. Button actions and their labels are parallel arrays
 * matched by index. Row actions form a separate list, and unknown names in it fall back to "logs".
 * The pending intent either sends a refresh broadcast to OwnerWidgetProvider, opens the configure
 * screen, opens a web page, or launches MainActivity with the action carried in the DESTINATION
 * extra.
 */
package com.selbetro.lootsplit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class WidgetActions {
    /**
     * Extra key under which the action name reaches MainActivity.
     */
    static final String DESTINATION = "lootsplit_monitor_destination";
    /**
     * ACTIONS and LABELS must keep the same length and order, since label() reads LABELS at the
     * index where ACTIONS matches.
     */
    static final String[] ACTIONS = {"refresh", "logs", "report", "task", "diagnostics", "website", "account", "settings"};
    static final String[] LABELS = {"Refresh", "Logs", "Report", "Task", "Diagnostics", "Website", "Account", "Settings"};
    static final String[] ROW_ACTIONS = {"logs", "report", "task", "diagnostics", "account", "activity", "connect"};

    /**
     * A null action and any unlisted one, including "refresh", "website" and "connect", map to
     * "home-screen-widget".
     */
    static String destination(String action) {
        if (action == null) return "home-screen-widget";
        switch (action) {
            case "logs": return "monitor-history";
            case "report": return "monitor-reports";
            case "task": return "monitor-task";
            case "diagnostics": return "monitor-diagnostics";
            case "diagnostics-warning": return "monitor-diagnostics-warning";
            case "diagnostics-info": return "monitor-diagnostics-info";
            case "diagnostics-critical": return "monitor-diagnostics-critical";
            case "account": return "account-sign-in";
            case "activity": return "field-development";
            default: return "home-screen-widget";
        }
    }

    /**
     * Returns the matching list entry, so a null or unknown action becomes "logs" and rowLabel
     * always switches on a known name.
     */
    static String rowAction(String action) {
        for (String candidate : ROW_ACTIONS) if (candidate.equals(action)) return candidate;
        return "logs";
    }

    static String rowLabel(String action) {
        switch (rowAction(action)) {
            case "report": return "daily report";
            case "task": return "task";
            case "diagnostics": return "diagnostics";
            case "account": return "My account";
            case "activity": return "activity";
            case "connect": return "widget settings";
            default: return "logs";
        }
    }

    /**
     * A null or unmatched action yields "Account".
     */
    static String label(String action) {
        for (int index = 0; index < ACTIONS.length; index++) {
            if (ACTIONS[index].equals(action)) return LABELS[index];
        }
        return "Account";
    }

    /**
     * The request code lies in 220,000 to 10,219,999: the remainder is within ±9,999,999, so
     * Math.abs cannot overflow, and then the offset is added.
     */
    static PendingIntent pending(Context context, int id, String action, boolean settingsScreen) {
        // Request code and data URI are unique per widget and action so pending intents don't replace each other
        int requestCode = Math.abs((id + ":" + action).hashCode() % 10_000_000) + 220_000;
        Uri uri = Uri.parse("lootsplit-widget://action/" + id + "/" + action);
        if ("refresh".equals(action)) return PendingIntent.getBroadcast(context, requestCode, new Intent(context, OwnerWidgetProvider.class).setAction(OwnerWidgetProvider.REFRESH).setData(uri).addFlags(Intent.FLAG_RECEIVER_FOREGROUND), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Without settingsScreen, settings falls through to MainActivity.
        if ("settings".equals(action) && settingsScreen) return PendingIntent.getActivity(context, requestCode, new Intent(context, CompanionWidgetConfigureActivity.class).setData(uri).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if ("website".equals(action)) return PendingIntent.getActivity(context, requestCode, new Intent(Intent.ACTION_VIEW, Uri.parse("https://widget-home.example")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and drops the
        // activities above it, instead of stacking a new copy.
        return PendingIntent.getActivity(context, requestCode, new Intent(context, MainActivity.class).setData(uri).putExtra(OwnerWidgetProvider.OPEN, true).putExtra(DESTINATION, action).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
