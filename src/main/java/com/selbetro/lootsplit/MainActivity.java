/*
 * Hosts the app's web bridge with its two plugins, refreshes widget registration on a background
 * thread at startup, and forwards relaunches carrying the widget's open flag to the web layer as a
 * window event.
 */
package com.selbetro.lootsplit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge it creates includes them.
        registerPlugin(SaveFilePlugin.class);
        registerPlugin(OwnerWidgetPlugin.class);
        super.onCreate(savedInstanceState);
        Context applicationContext = getApplicationContext();
        new Thread(
            () -> WidgetRegistration.refresh(applicationContext, false),
            "lootsplit-widget-registration"
        ).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        if (intent.getBooleanExtra(OwnerWidgetProvider.OPEN, false) && bridge != null) {
            bridge.triggerWindowJSEvent("lootsplit-open-owner-widget");
        }
    }
}
