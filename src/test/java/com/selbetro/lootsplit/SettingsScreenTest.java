package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
  @Before public void freshProcess() {
    WidgetStore.forgetCache();
  }

  static CompanionWidgetConfigureActivity open(int id) {
    return Robolectric.buildActivity(CompanionWidgetConfigureActivity.class,
        new Intent(app(), CompanionWidgetConfigureActivity.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
  }

  @Test public void opensWithAPreviewOfTheWidgetItConfigures() {
    Host.place(CompanionWidgetProvider.class, 4);
    Host.place(OwnerWidgetProvider.class, 3);
    CompanionWidgetConfigureActivity companion = open(4);
    assertFalse(companion.isFinishing());
    assertNotNull(companion.preview.findViewById(R.id.companion_root));
    CompanionWidgetConfigureActivity monitor = open(3);
    assertFalse(monitor.isFinishing());
    assertNotNull(monitor.preview.findViewById(R.id.monitor_root));
  }
}
