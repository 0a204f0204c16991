/*
 * Exposes the native home-screen widgets to the web layer as a Capacitor plugin named OwnerWidget.
 * It connects and disconnects an owner token, reports widget and connection status, stores monitor
 * snapshots, and pins or configures widget instances. WidgetStore.connect returns a generation
 * string that the later finish, revoke and clearGeneration calls carry, so a fetch result can be
 * tied to the connection that started it. Network fetches run on one background thread, and
 * OwnerWidgetProvider.renderAll redraws the widgets after each state change. Disconnect and sync
 * compare a caller-supplied expected token with the stored one before they act.
 */
package com.selbetro.lootsplit;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "OwnerWidget")
public class OwnerWidgetPlugin extends Plugin {
  /**
   * A single thread runs connect fetches one at a time in submission order; handleOnDestroy shuts
   * it down, so queued fetches then never run.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void status(PluginCall call) {
    JSONObject state = WidgetStore.read(getContext());
    JSObject result = new JSObject();
    // connected is true only when a non-empty token is stored.
    result.put("connected", !state.optString("token").isEmpty());
    JSONObject disconnect = WidgetStore.lastDisconnect(getContext());
    // The last disconnect reason and time are reported only while no token is stored and the state
    // is not flagged UNAVAILABLE.
    if (disconnect != null && state.optString("token").isEmpty() && !state.optBoolean(WidgetStore.UNAVAILABLE)) {
      result.put("disconnectReason", disconnect.optString("reason"));
      result.put("disconnectedAt", disconnect.optLong("at"));
    }
    result.put("mainAvailable", WidgetRegistration.available(getContext(), OwnerWidgetProvider.class));
    result.put("companionAvailable", WidgetRegistration.available(getContext(), CompanionWidgetProvider.class));
    // installed sums both providers' instance counts; for example, two main widgets and one
    // companion give 3.
    result.put("installed", OwnerWidgetProvider.ids(getContext()).length + CompanionWidgetProvider.ids(getContext()).length);
    JSONArray companions = new JSONArray();
    for (int id : CompanionWidgetProvider.ids(getContext())) companions.put(id);
    result.put("companions", companions);
    JSONArray mains = new JSONArray();
    for (int id : OwnerWidgetProvider.ids(getContext())) mains.put(id);
    result.put("mainWidgets", mains);
    // The short-circuit skips isRequestPinAppWidgetSupported below API 26, where that method does
    // not exist.
    result.put("pinSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      && AppWidgetManager.getInstance(getContext()).isRequestPinAppWidgetSupported());
    call.resolve(result);
  }

  @PluginMethod
  public void connect(PluginCall call) {
    String token = call.getString("token", "");
    // A missing token defaults to "" and fails the empty check, as do tokens over 4096 characters
    // or containing any control character.
    if (token.isEmpty() || token.length() > 4096 || Pattern.compile("[\\p{Cntrl}]").matcher(token).find()) {
      call.reject("Sign in to your owner account first.");
      return;
    }
    WidgetClient.initialize(getContext());
    final String generation;
    try {
      // If secure storage throws, the call stops here, before any rendering or fetch.
      generation = WidgetStore.connect(getContext(), token);
    } catch (Exception error) {
      call.reject("Secure widget storage is unavailable.");
      return;
    }
    // Widgets are redrawn from the newly stored state before the fetch starts, and again in the
    // finally block once it ends.
    OwnerWidgetProvider.renderAll(getContext());
    executor.execute(() -> {
      try {
        JSONObject data = WidgetClient.fetch(token);
        // A false result from finish is reported as an account change, and no refresh job is
        // scheduled.
        if (!WidgetStore.finish(getContext(), generation, data, "")) {
          call.reject("Account changed. Connect the widget again.");
          return;
        }
        OwnerWidgetJob.schedule(getContext());
        call.resolve();
      } catch (WidgetClient.AccessDenied error) {
        try {
          // A rejected token revokes the connection with a user-facing reason; if revoking throws,
          // clearGeneration clears the same generation with the REASON_REJECTED code instead.
          WidgetStore.revoke(
            getContext(), generation, "Owner authorization was rejected. Tap Sign in to reconnect.");
        } catch (Exception storageError) {
          WidgetStore.clearGeneration(getContext(), generation, WidgetStore.REASON_REJECTED);
        }
        call.reject("An active site-owner session is required.");
      } catch (Exception error) {
        // Other failures keep the connection only when keepAfterConnectFailure allows it; the call
        // is then still rejected, but a background job is scheduled to retry.
        if (WidgetRefresh.keepAfterConnectFailure(getContext(), generation)) {
          OwnerWidgetJob.schedule(getContext());
          call.reject(
            "Owner account connected, but the first reading did not arrive. The widget retries in the background, or tap Refresh.");
          return;
        }
        call.reject("Could not connect. Check your connection and try again.");
      } finally {
        OwnerWidgetProvider.renderAll(getContext());
      }
    });
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    // expectedToken may be absent; the job, the activity and the redraw happen only when clear
    // returns true, and the call resolves either way.
    if (WidgetStore.clear(getContext(), call.getString("expectedToken"))) {
      OwnerWidgetJob.cancel(getContext());
      WidgetRefresh.cancelActivity(getContext());
      OwnerWidgetProvider.renderAll(getContext());
    }
    call.resolve();
  }

  @PluginMethod
  public void sessionToken(PluginCall call) {
    JSObject result = new JSObject();
    result.put("token", WidgetStore.read(getContext()).optString("token"));
    call.resolve(result);
  }

  @PluginMethod
  public void installId(PluginCall call) {
    JSObject result = new JSObject();
    result.put("id", WidgetStore.deviceId(getContext()));
    call.resolve(result);
  }

  @PluginMethod
  public void refresh(PluginCall call) {
    WidgetRefresh.request(getContext(), true, error -> {
      // An empty error string from the refresh callback means success; any other string becomes
      // the rejection message.
      if (error.isEmpty()) call.resolve();
      else call.reject(error);
    });
  }

  @PluginMethod
  public void sync(PluginCall call) {
    JSONObject state = WidgetStore.read(getContext());
    String expected = call.getString("expectedToken", "");
    // A missing or non-matching expectedToken resolves without storing, so a snapshot from another
    // session is dropped.
    if (expected.isEmpty() || !expected.equals(state.optString("token"))) {
      call.resolve();
      return;
    }
    try {
      JSObject snapshot = call.getObject("snapshot");
      // Snapshots whose JSON text exceeds 256 KiB (262144 characters) are rejected.
      if (snapshot == null || snapshot.toString().length() > 256 * 1024) {
        call.reject("Invalid monitor snapshot.");
        return;
      }
      JSONObject canonical = WidgetData.project(snapshot, System.currentTimeMillis());
      // The boolean from finish is not checked here, so widgets are redrawn and the call resolves
      // either way.
      WidgetStore.finish(
        getContext(), state.optString("generation"), canonical, "");
      OwnerWidgetProvider.renderAll(getContext());
      call.resolve();
    } catch (Exception error) {
      call.reject("Monitor snapshot could not be synchronized.");
    }
  }

  @PluginMethod
  public void pin(PluginCall call) {
    // Registration is refreshed before the version check, so it also runs when pinning is
    // unsupported.
    WidgetRegistration.refresh(getContext(), true);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !AppWidgetManager.getInstance(getContext()).isRequestPinAppWidgetSupported()) {
      call.reject("Long-press your home screen, choose Widgets, then Lootsplitter Field monitor.");
      return;
    }
    ComponentName target = new ComponentName(
      getContext(),
      "companion".equals(call.getString("kind")) ? CompanionWidgetProvider.class : OwnerWidgetProvider.class
    );
    // requested reports only whether the pin request was sent to the launcher, not whether the
    // widget was placed.
    boolean requested = AppWidgetManager.getInstance(getContext()).requestPinAppWidget(target, null, null);
    JSObject result = new JSObject();
    result.put("requested", requested);
    call.resolve(result);
  }

  @PluginMethod
  public void refreshRegistration(PluginCall call) {
    WidgetRegistration.refresh(getContext(), true);
    // status resolves this same call, so the caller gets a status snapshot taken after the
    // registration refresh.
    status(call);
  }

  @PluginMethod
  public void consumeOpenRequest(PluginCall call) {
    boolean requested = getActivity().getIntent().getBooleanExtra(OwnerWidgetProvider.OPEN, false);
    // Each extra is removed after reading, so a second call on the same intent reports open as
    // false.
    getActivity().getIntent().removeExtra(OwnerWidgetProvider.OPEN);
    String destination = WidgetActions.destination(
      getActivity().getIntent().getStringExtra(WidgetActions.DESTINATION));
    getActivity().getIntent().removeExtra(WidgetActions.DESTINATION);
    JSObject result = new JSObject();
    result.put("open", requested);
    result.put("destination", destination);
    call.resolve(result);
  }

  @PluginMethod
  public void configure(PluginCall call) {
    Integer id = call.getInt("widgetId");
    if (id == null) {
      call.reject("Choose a companion widget instance.");
      return;
    }
    getActivity().startActivity(new Intent(getContext(), CompanionWidgetConfigureActivity.class)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    executor.shutdownNow();
  }
}
