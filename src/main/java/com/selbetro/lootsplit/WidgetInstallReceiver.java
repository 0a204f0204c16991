/*
 * After the app package is replaced, reruns settings migration, widget registration and job
 * scheduling on a background thread while goAsync keeps the broadcast open.
 */
package com.selbetro.lootsplit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WidgetInstallReceiver extends BroadcastReceiver {
  /**
   * Single thread, so overlapping broadcasts run their work one after another.
   */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
    Context app = context.getApplicationContext();
    // goAsync lets the work finish after onReceive returns; finish must be called once, which the
    // finally block guarantees.
    PendingResult pending = goAsync();
    WORK.execute(() -> {
      try {
        CompanionSettings.preserveLegacyDefaults(app);
        WidgetRegistration.refresh(app, true);
        OwnerWidgetJob.schedule(app);
      } catch (RuntimeException ignored) {
        // Runtime failures are ignored; the broadcast still finishes.
      } finally {
        if (pending != null) pending.finish();
      }
    });
  }
}
