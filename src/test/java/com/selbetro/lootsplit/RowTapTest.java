/*
 * Robolectric tests of taps on the owner widget placed as id 3. Host.tapRow names a row key and a
 * view id, and the tests then read back the expanded set that WidgetRowState keeps for the widget,
 * or the intent the tap started. Both a row's expansion and the traffic tile's 7d range are
 * entries in that set, so each tap is checked by whether a string is present.
 */
package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.app;
import static com.selbetro.lootsplit.Host.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RowTapTest {
  static final int ID = 3;

  @Before public void placedWithAReading() throws Exception {
    Host.fresh();
    Host.connectWithReading();
    Host.place(OwnerWidgetProvider.class, ID);
  }

  @Test public void anItemExpandsAndCollapses() throws Exception {
    tapRow(ID, "diagnostic:Worker execution errors", 0);
    assertTrue(WidgetRowState.expanded(app(), ID).contains("diagnostic:Worker execution errors"));
    tapRow(ID, "diagnostic:Worker execution errors", 0);
    assertFalse(WidgetRowState.expanded(app(), ID).contains("diagnostic:Worker execution errors"));
  }

  @Test public void theTrafficTileSwitchesBetween24hAnd7d() throws Exception {
    tapRow(ID, "tiles:traffic,usage", R.id.tile_root_a);
    tapRow(ID, "tiles:traffic", R.id.tile_seg_7d_a);
    assertTrue(WidgetRowState.expanded(app(), ID).contains(WidgetTiles.RANGE_7D));
    tapRow(ID, "tiles:traffic", R.id.tile_seg_24h_a);
    // Switching back to 24h drops only RANGE_7D; the TRAFFIC entry stays in the set.
    assertFalse(WidgetRowState.expanded(app(), ID).contains(WidgetTiles.RANGE_7D));
    assertTrue(WidgetRowState.expanded(app(), ID).contains(WidgetTiles.TRAFFIC));
  }

  @Test public void aRowOrAChipWithADestinationOpensTheApp() throws Exception {
    tapRow(ID, "resolved:more", 0);
    // getNextStartedActivity takes the oldest started intent off the queue, so the later call
    // reads the chip's intent and not the row's a second time.
    Intent opened = shadowOf(app()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertTrue(opened.getBooleanExtra(OwnerWidgetProvider.OPEN, false));
    assertEquals("logs", opened.getStringExtra(WidgetActions.DESTINATION));
    Host.view(ID).findViewById(R.id.monitor_count_crit).performClick();
    assertEquals("diagnostics-critical", shadowOf(app()).getNextStartedActivity().getStringExtra(WidgetActions.DESTINATION));
  }
}
