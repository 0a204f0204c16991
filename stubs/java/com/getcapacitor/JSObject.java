// Stand-in for Capacitor's bridge (the app's web runtime), which can't be built or run here.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed between the web side and a plugin; put never throws a checked error. */
public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
    return this;
  }
}
