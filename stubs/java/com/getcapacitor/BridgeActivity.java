// Stand-in for Capacitor's bridge (the app's web runtime), which can't be built or run here.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The app's activity: collects the plugins registered before onCreate and starts the bridge. */
public class BridgeActivity extends Activity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    plugins.add(plugin);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, plugins);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override protected void onDestroy() {
    if (bridge != null) bridge.destroy();
    super.onDestroy();
  }
}
