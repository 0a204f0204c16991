// Stand-in for Capacitor's bridge (the app's web runtime), which can't be built or run here.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from the web side: its data, and the way its answer goes back to the caller. */
public class PluginCall {
  /** The web side's end of a call. */
  public interface Answer {
    void resolve(JSObject data);
    void reject(String message);
  }

  private final JSObject data;
  private final Answer answer;

  public PluginCall(JSObject data, Answer answer) {
    this.data = data == null ? new JSObject() : data;
    this.answer = answer;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInt(String name) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : null;
  }

  public JSObject getObject(String name) {
    JSONObject value = data.optJSONObject(name);
    try {
      return value == null ? null : new JSObject(value.toString());
    } catch (Exception error) {
      return null;
    }
  }

  public void resolve() {
    answer.resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    answer.resolve(result);
  }

  public void reject(String message) {
    answer.reject(message);
  }
}
