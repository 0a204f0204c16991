/*
 * Enables both widget providers and, on Android P and later, makes AppWidgetManager reload their
 * provider info. The app's versionName is recorded in private preferences only after a pass with
 * no provider failure, so later unforced calls for that version return true without work. refresh
 * turns any RuntimeException into false. available checks whether a provider appears among the
 * installed providers.
 */
package com.selbetro.lootsplit;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

/** Re-announces the widget providers to AppWidgetManager once per app version. */
final class WidgetRegistration {
  private static final String PREFERENCES = "widget-registration";

  /**
   * Synchronized so two passes do not interleave their enable and update calls.
   */
  static synchronized boolean refresh(Context context, boolean force) {
    try {
      return refreshInternal(context, force);
    } catch (RuntimeException refreshFailure) {
      return false;
    }
  }

  private static boolean refreshInternal(Context context, boolean force) {
    String version;
    try {
      version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException error) {
      return false;
    }
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    // Skip unless forced or this version has not been announced successfully yet.
    if (!force && version.equals(
      preferences.getString("announced-version", ""))) return true;
    Class<?>[] providers = new Class<?>[] {
      OwnerWidgetProvider.class, CompanionWidgetProvider.class
    };
    boolean complete = true;
    for (Class<?> provider : providers) {
      ComponentName component = new ComponentName(context, provider);
      PackageManager packages = context.getPackageManager();
      int enabled = packages.getComponentEnabledSetting(component);
      // A provider in the default state is set to enabled with DONT_KILL_APP, so the running
      // process is not stopped.
      if (enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
        packages.setComponentEnabledSetting(component,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      }
      // Explicitly disabled components are left alone.
      if ((enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        || enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
          AppWidgetManager manager = AppWidgetManager.getInstance(context);
          // Passing null and then the provider meta-data key makes the manager drop and reload the
          // provider info.
          manager.updateAppWidgetProviderInfo(component, null);
          manager.updateAppWidgetProviderInfo(component, "android.appwidget.provider");
        } catch (IllegalArgumentException | IllegalStateException error) {
          // One failed provider leaves the version unrecorded so the next call retries, while the
          // other provider is still processed.
          complete = false;
        }
      }
    }
    OwnerWidgetProvider.renderAll(context);
    // apply writes asynchronously, unlike WidgetRowState's commit.
    if (complete) preferences.edit().putString("announced-version", version).apply();
    return complete;
  }

  static boolean available(Context context, Class<?> provider) {
    ComponentName component = new ComponentName(context, provider);
    for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(context).getInstalledProviders()) {
      // Matches by ComponentName equality over every installed provider.
      if (component.equals(info.provider)) return true;
    }
    return false;
  }
}
