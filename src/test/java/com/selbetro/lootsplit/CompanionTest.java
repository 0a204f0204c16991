package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.app;
import static com.selbetro.lootsplit.Host.apply;
import static com.selbetro.lootsplit.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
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

  @Test public void signedOutCardAsksToSignIn() {
    Host.place(CompanionWidgetProvider.class, ID);
    View card = Host.view(ID);
    assertEquals("Owner sign-in needed", text(card, R.id.companion_first));
    assertEquals("Not connected — tap Sign in", text(card, R.id.companion_second));
    assertEquals("–", text(card, R.id.companion_light));
  }

  @Test public void eachWidgetDrawsTheReadingWithItsOwnSettings() throws Exception {
    Host.connectWithReading();
    CompanionSettings.save(app(), ID, CompanionSettings.preset("Development"));
    Host.place(CompanionWidgetProvider.class, ID);
    View development = Host.view(ID);
    assertEquals("Rounding fix · Testing", text(development, R.id.companion_first));
    assertTrue(text(development, R.id.companion_second).startsWith("Elapsed since "));
    assertEquals(View.VISIBLE, development.findViewById(R.id.companion_timer).getVisibility());
    assertEquals(View.GONE, development.findViewById(R.id.companion_charts).getVisibility());

    JSONObject store = WidgetStore.read(app());
    JSONObject charts = CompanionSettings.preset("Status + charts");
    View wide = apply(CompanionWidgetProvider.views(app(), store, charts, ID, 320));
    assertTrue(text(wide, R.id.companion_first).startsWith("CRIT · Worker execution errors"));
    assertTrue(text(wide, R.id.companion_second).startsWith("✕ 1 crit · ! 1 warn · ✓ 3 resolved 24h"));
    assertEquals(View.VISIBLE, wide.findViewById(R.id.companion_charts).getVisibility());
    assertEquals(View.VISIBLE, wide.findViewById(R.id.companion_spark).getVisibility());
    assertEquals("✕✓✓•", text(wide, R.id.companion_pips));
    View narrow = apply(CompanionWidgetProvider.views(app(), store, charts, ID, 250));
    assertEquals(View.GONE, narrow.findViewById(R.id.companion_charts).getVisibility());
  }
}
