/*
 * Checks that launching registers the OwnerWidget and SaveFile plugins and that a widget tap
 * reaches the web side exactly once. The tap gives one window event, then one consumeOpenRequest
 * answer carrying its destination. After that the request is spent and the answer falls back to
 * open false.
 */
package com.selbetro.lootsplit;

import static com.selbetro.lootsplit.Host.answer;
import static com.selbetro.lootsplit.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Before public void freshProcess() throws Exception {
    Host.fresh();
  }

  @Test public void startRegistersPluginsAndAWidgetLaunchOpensItsDestinationOnce() throws Exception {
    ActivityController<MainActivity> main = Host.launch();
    Bridge bridge = main.get().getBridge();
    assertTrue(bridge.getPlugin("OwnerWidget") instanceof OwnerWidgetPlugin);
    assertTrue(bridge.getPlugin("SaveFile") instanceof SaveFilePlugin);

    WidgetActions.pending(app(), 5, "logs", false).send();
    // The pending intent starts an activity; passing that intent to the running activity is how
    // the tap arrives while the app is open.
    main.newIntent(shadowOf(app()).getNextStartedActivity());

    assertEquals(Collections.singletonList("lootsplit-open-owner-widget"), bridge.windowEvents());
    assertEquals("resolve {\"open\":true,\"destination\":\"monitor-history\"}",
        answer(bridge, "consumeOpenRequest", new JSObject()));
    assertEquals("resolve {\"open\":false,\"destination\":\"home-screen-widget\"}",
        answer(bridge, "consumeOpenRequest", new JSObject()));
  }
}
