// Stand-in for Capacitor's bridge (the app's web runtime), which can't be built or run here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of a native plugin; the bridge gives each instance its activity. */
public class Plugin {
  private Activity activity;

  void load(Activity activity) {
    this.activity = activity;
  }

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  protected void handleOnDestroy() {}
}
