// Stand-in for Capacitor's bridge (the app's web runtime), which can't be built or run here:
// no WebView and no JavaScript, only the way in for the web side's plugin calls and the events
// handed out to it.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds one instance of each registered plugin and passes the web side's calls to them. */
public class Bridge {
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final List<String> windowEvents = new ArrayList<>();

  Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
    for (Class<? extends Plugin> type : classes) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.load(activity);
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Cannot create plugin " + type.getName(), error);
      }
    }
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  /** The web side's call of a plugin method; its answer reaches the caller through answer. */
  public void callPluginMethod(String pluginName, String methodName, JSObject data,
      PluginCall.Answer answer) {
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    try {
      if (plugin != null) method = plugin.getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException ignored) {
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      answer.reject(pluginName + "." + methodName + " is not implemented on android");
      return;
    }
    try {
      // Runs the plugin method on the caller's thread and rethrows its exception, unlike
      // Capacitor, which queues plugin calls on its own background thread.
      method.invoke(plugin, new PluginCall(data, answer));
    } catch (InvocationTargetException error) {
      throw new IllegalStateException(error.getCause());
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
  }

  public void triggerWindowJSEvent(String eventName) {
    synchronized (windowEvents) {
      // Only records the name, unlike Capacitor, which dispatches the event in the WebView.
      windowEvents.add(eventName);
    }
  }

  /** The window events handed to the web side so far, oldest first. */
  public List<String> windowEvents() {
    synchronized (windowEvents) {
      return new ArrayList<>(windowEvents);
    }
  }

  void destroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
