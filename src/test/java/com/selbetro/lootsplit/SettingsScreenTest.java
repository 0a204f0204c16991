/*
 * Robolectric tests of CompanionWidgetConfigureActivity opened for a placed companion widget (id
 * 4) or owner widget (id 3). open starts the screen for an id, choose picks a value in one of its
 * named choices, and press clicks by visible label, so the tests work the screen as a user would.
 * They check the preview per widget kind, what a preset fills in, what Save stores and returns,
 * and what Cancel and the overflow menu do.
 */
package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
  @Before public void freshProcess() throws Exception {
    Host.fresh();
  }

  /**
   * setup() takes the activity through create, start and resume. The id travels as
   * EXTRA_APPWIDGET_ID, as a widget host would send it.
   */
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

  static void choose(CompanionWidgetConfigureActivity screen, String key, String value) {
    // The selected position is the value's index in screen.values for that key, so choices and
    // values must list the same options in the same order.
    screen.choices.get(key).setSelection(Arrays.asList(screen.values.get(key)).indexOf(value));
    Host.idle();
  }

  static void press(View root, String label) {
    // Recurses through the whole tree and clicks every TextView whose text equals the label,
    // buttons included since Button extends TextView. A label shown twice would be clicked twice.
    if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) root.performClick();
    else if (root instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) press(((ViewGroup) root).getChildAt(index), label);
    }
  }

  @Test public void aPresetSetsLinesAndButtonsAndSaveRedrawsTheCompanion() throws Exception {
    Host.connectWithReading();
    Host.place(CompanionWidgetProvider.class, 4);
    CompanionWidgetConfigureActivity screen = open(4);
    choose(screen, "preset", "Development");
    assertEquals("task", screen.value("first"));
    assertEquals("timer", screen.value("second"));
    assertEquals("settings", screen.value("action2"));
    choose(screen, "theme", "light");
    press(screen.getWindow().getDecorView(), "Save widget");
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    JSONObject saved = CompanionSettings.read(app(), 4);
    assertEquals("task", saved.getString("first"));
    assertEquals("light", saved.getString("theme"));
    // Save also redrew the placed widget 4, which is read back here through Host.view.
    assertEquals("Rounding fix · Testing", Host.text(Host.view(4), R.id.companion_first));
  }

  @Test public void aFieldMonitorSavesItsThemeAlone() {
    Host.place(OwnerWidgetProvider.class, 3);
    CompanionWidgetConfigureActivity screen = open(3);
    choose(screen, "theme", "light");
    press(screen.getWindow().getDecorView(), "Save widget");
    // Compared as the whole JSON string, so any key besides theme saved for an owner widget fails
    // the test.
    assertEquals("{\"theme\":\"light\"}", CompanionSettings.read(app(), 3).toString());
  }

  @Test public void cancelLeavesThePlacementUnconfirmedAndTheMenuRunsAnAction() {
    Host.place(CompanionWidgetProvider.class, 4);
    CompanionWidgetConfigureActivity screen = open(4);
    press(screen.getWindow().getDecorView(), "⋮");
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    MenuItem refresh = menu.getMenu().getItem(0);
    assertEquals("Refresh", refresh.getTitle().toString());
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(refresh);
    // The newest broadcast is the last in the shadow's list. A REFRESH from the owner provider is
    // expected even though this screen configures a companion widget.
    Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
    assertEquals(OwnerWidgetProvider.REFRESH, sent.getAction());
    press(screen.getWindow().getDecorView(), "Cancel");
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
  }
}
