/*
 * Checks what the companion widget draws: a sign-in prompt when no token is stored, and a reading
 * drawn with that widget's own saved preset. resize acts out a launcher resize by storing new
 * options and broadcasting the options change, then returns the redrawn view. This lets a test
 * compare layouts by width.
 */
package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.app;
import static com.selbetro.lootsplit.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
  static final int ID = 4;

  @Before public void freshProcess() throws Exception {
    Host.fresh();
  }

  static View resize(int widthDp) {
    // Only the minimum width is set; the tests below expect the charts at 320 dp and none at 250
    // dp.
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
    AppWidgetManager.getInstance(app()).updateAppWidgetOptions(ID, options);
    Host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .setComponent(new ComponentName(app(), CompanionWidgetProvider.class))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    // The shadow manager holds the view from the provider's redraw that the broadcast triggered.
    return Host.view(ID);
  }

  @Test public void signedOutCardAsksToSignIn() {
    Host.place(CompanionWidgetProvider.class, ID);
    View card = Host.view(ID);
    assertEquals("Owner sign-in needed", text(card, R.id.companion_first));
    assertEquals("Not connected — tap Sign in", text(card, R.id.companion_second));
    assertEquals("–", text(card, R.id.companion_light));
  }

  @Test public void eachWidgetDrawsTheReadingWithItsOwnSettings() throws Exception {
    Host.connectWithReading();
    // Settings are saved before placing, so the first draw already uses the Development preset: a
    // task line, an elapsed timer and no charts.
    CompanionSettings.save(app(), ID, CompanionSettings.preset("Development"));
    Host.place(CompanionWidgetProvider.class, ID);
    View development = Host.view(ID);
    assertEquals("Rounding fix · Testing", text(development, R.id.companion_first));
    assertTrue(text(development, R.id.companion_second).startsWith("Elapsed since "));
    assertEquals(View.VISIBLE, development.findViewById(R.id.companion_timer).getVisibility());
    assertEquals(View.GONE, development.findViewById(R.id.companion_charts).getVisibility());

    // Another choice of settings, then the launcher resizes the widget.
    CompanionSettings.save(app(), 4, CompanionSettings.preset("Status + charts"));
    View wide = resize(320);
    assertTrue(text(wide, R.id.companion_first).startsWith("CRIT · Worker execution errors"));
    assertTrue(text(wide, R.id.companion_second).startsWith("✕ 1 crit · ! 1 warn · ✓ 3 resolved 24h"));
    assertEquals(View.VISIBLE, wide.findViewById(R.id.companion_charts).getVisibility());
    assertEquals(View.VISIBLE, wide.findViewById(R.id.companion_spark).getVisibility());
    assertEquals("✕✓✓•", text(wide, R.id.companion_pips));
    // At 250 dp the same preset drops the charts row.
    assertEquals(View.GONE, resize(250).findViewById(R.id.companion_charts).getVisibility());
  }
}
