/*
 * Keeps, per widget id, a set of strings as a JSON array under the key "expanded-" plus the id in
 * one private preferences file. Plain strings are expanded row ids, and strings starting with
 * range: record one selected range per prefix. Each public method is synchronized, reads the whole
 * set and, when it changes it, writes it back with commit.
 */
package com.selbetro.lootsplit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the expanded row keys and selected ranges of each widget instance.
 */
final class WidgetRowState {
  private static final String FILE = "widget-row-expansion";
  static final String RANGE = "range:";
  private WidgetRowState() {}

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  private static String key(int widgetId) { return "expanded-" + widgetId; }

  static synchronized Set<String> expanded(Context context, int widgetId) {
    Set<String> keys = new HashSet<>();
    try {
      // A missing or unparsable value yields an empty set, and empty strings are dropped.
      JSONArray array = new JSONArray(preferences(context).getString(key(widgetId), "[]"));
      for (int i = 0; i < array.length(); i++) {
        if (!array.optString(i).isEmpty()) keys.add(array.optString(i));
      }
    } catch (Exception ignored) {
    }
    return keys;
  }

  private static void save(Context context, int widgetId, Set<String> keys) {
    SharedPreferences.Editor edit = preferences(context).edit();
    // An empty set removes the key instead of storing "[]".
    if (keys.isEmpty()) edit.remove(key(widgetId));
    else edit.putString(key(widgetId), new JSONArray(keys).toString());
    edit.commit();
  }

  // Returns whether the key is expanded after the toggle.
  static synchronized boolean toggle(Context context, int widgetId, String key) {
    Set<String> keys = expanded(context, widgetId);
    // remove returns true when the key was expanded, so toggling an expanded key collapses it and
    // returns false.
    boolean expanded = keys.remove(key);
    if (!expanded) keys.add(key);
    save(context, widgetId, keys);
    return !expanded;
  }

  /**
   * Range keys are always kept; row keys survive only if they match a row's id or one of its ids.
   * Example: stored {a, b, range:x=7d} with rows holding only id a leaves {a, range:x=7d}.
   */
  static synchronized Set<String> prune(Context context, int widgetId, JSONArray rows) {
    Set<String> current = expanded(context, widgetId);
    Set<String> valid = new HashSet<>();
    if (current.isEmpty()) return current;
    for (String key : current) if (key.startsWith(RANGE)) valid.add(key);
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      if (row == null) continue;
      if (current.contains(row.optString("id"))) valid.add(row.optString("id"));
      JSONArray ids = row.optJSONArray("ids");
      for (int j = 0; ids != null && j < ids.length(); j++) {
        if (current.contains(ids.optString(j))) valid.add(ids.optString(j));
      }
    }
    // valid is a subset of current, so a size difference means something was dropped; a negative
    // widget id is never written.
    if (valid.size() != current.size() && widgetId >= 0) save(context, widgetId, valid);
    return valid;
  }

  static synchronized Set<String> setRange(Context context, int widgetId, String key) {
    Set<String> keys = expanded(context, widgetId);
    // Example: "range:loot=7d" gives the prefix "range:loot=", removes any stored "range:loot="
    // entry and stores the new key; "range:loot=24h" removes it and stores nothing. Keys without
    // the range: prefix or without '=' are ignored and nothing is saved.
    int separator = key.indexOf('=');
    // Keeps one range per prefix; the 24h range is the default and is not stored.
    if (!key.startsWith(RANGE) || separator < 0) return keys;
    String prefix = key.substring(0, separator + 1);
    Iterator<String> iterator = keys.iterator();
    while (iterator.hasNext()) if (iterator.next().startsWith(prefix)) iterator.remove();
    if (!key.endsWith("=24h")) keys.add(key);
    save(context, widgetId, keys);
    return keys;
  }

  static synchronized void remove(Context context, int widgetId) {
    // Drops the widget's whole set, including its ranges.
    preferences(context).edit().remove(key(widgetId)).commit();
  }
}
