/*
 * Lets the user set up one widget from either the companion provider or the owner provider.
 * onCreate checks the widget id and provider and then builds a spinner per option through choose,
 * which records each spinner and its value array under a field key in choices and values. draft
 * reads those back into a JSON object. Each selection calls changed, which for companion widgets
 * keeps the preset spinner and the field spinners in step and then redraws the preview through
 * renderPreview. save stores the draft, redraws the widgets, and returns RESULT_OK with the widget
 * id; any other exit leaves the RESULT_CANCELED set in onCreate.
 */
package com.selbetro.lootsplit;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Configuration screen for one companion or field monitor widget. */
public class CompanionWidgetConfigureActivity extends Activity {
    int widgetId;
    /**
     * True for the companion provider; it decides whether the preset, line, chart and button
     * spinners exist at all.
     */
    boolean companion;
    static final String CUSTOM = "Custom";
    int placementWidth;
    /**
     * Insertion order is kept, so draft writes keys in the order the spinners were added.
     */
    final Map<String, Spinner> choices = new LinkedHashMap<>();
    final Map<String, String[]> values = new LinkedHashMap<>();
    FrameLayout preview;
    TextView presetNote;
    /**
     * Read once, on the first preview, and reused for later redraws.
     */
    JSONObject stored;
    private int muted, ink, surface;

    /**
     * Converts dp to pixels, for example 48 dp at density 2.75 gives 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }
    private void label(LinearLayout parent, String value) {
        TextView view = text(value, 14, muted); view.setPadding(0, dp(14), 0, dp(4)); parent.addView(view);
    }
    String value(String key) {
        Spinner spinner = choices.get(key); String[] options = values.get(key);
        // A key with no spinner gives "", for example "first" on a field monitor, which only has
        // "theme".
        if (spinner == null || options == null) return "";
        int position = spinner.getSelectedItemPosition();
        return position >= 0 && position < options.length ? options[position] : "";
    }
    void select(String key, String saved) {
        String[] options = values.get(key); Spinner spinner = choices.get(key);
        if (options == null || spinner == null) return;
        // A saved value missing from options leaves the spinner where it is, and an unchanged
        // position is not set again.
        for (int index = 0; index < options.length; index++) if (options[index].equals(saved))
            if (spinner.getSelectedItemPosition() != index) spinner.setSelection(index);
    }
    /**
     * options holds the stored values and shown holds the parallel display labels, so both arrays
     * must be the same length and order.
     */
    private Spinner choose(LinearLayout parent, String key, String labelText, String[] options,
                           String[] shown, String savedValue) {
        label(parent, labelText);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, shown));
        spinner.setContentDescription(labelText); choices.put(key, spinner); values.put(key, options);
        // A saved value not in options leaves the first item selected. The selection is applied
        // before the listener is attached.
        for (int index = 0; index < options.length; index++) if (options[index].equals(savedValue)) spinner.setSelection(index);
        parent.addView(spinner, new LinearLayout.LayoutParams(-1, dp(48)));
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> ignored, android.view.View view, int position, long id) { changed(key); }
            public void onNothingSelected(android.widget.AdapterView<?> ignored) {}
        });
        return spinner;
    }
    JSONObject draft() {
        JSONObject settings = new JSONObject();
        // The preset is left out because it is derived from the other fields; on a field monitor
        // the result holds only "theme".
        try { for (String key : choices.keySet()) if (!key.equals("preset")) settings.put(key, value(key)); } catch (Exception ignored) {}
        return settings;
    }
    /**
     * Choosing a preset copies its five fields into their spinners, while "Custom" leaves them as
     * they are. Changing any other field except theme selects whichever preset now matches. For
     * example, "Development" with the bottom line changed to "warning" gives task/warning, which
     * no preset matches, so "Custom" is selected.
     */
    void changed(String key) {
        if (companion && key.equals("preset")) {
            String name = value("preset");
            if (!CUSTOM.equals(name)) {
                JSONObject applied = CompanionSettings.preset(name);
                for (String field : CompanionSettings.PRESET_FIELDS) select(field, applied.optString(field));
            }
        } else if (companion && !key.equals("theme")) {
            // Theme changes are skipped here because presetOf ignores theme.
            select("preset", CompanionSettings.presetOf(draft()));
        }
        if (presetNote != null) presetNote.setText(CompanionSettings.presetNote(value("preset")));
        renderPreview();
    }
    void renderPreview() {
        if (preview == null) return;
        try {
            if (stored == null) stored = WidgetStore.read(this);
            JSONObject draft = draft();
            // Companion widgets are drawn from the stored data plus the draft and the placement
            // width; the other provider gets the stored data and a light flag derived from the
            // draft's theme.
            RemoteViews remote = companion
                    ? CompanionWidgetProvider.views(this, stored, draft, widgetId, placementWidth)
                    : OwnerWidgetProvider.medium(this, stored, widgetId, true,
                            CompanionSettings.light(this, draft.optString("theme")));
            // Old views are removed first so repeated redraws replace the preview and do not stack
            // inside it.
            preview.removeAllViews(); android.view.View view = remote.apply(this, preview);
            preview.addView(view, new FrameLayout.LayoutParams(-1, -1));
        } catch (Exception error) {
            // Show a placeholder when the preview cannot be built.
            preview.removeAllViews(); TextView fallback = text("Preview unavailable", 13, muted); fallback.setGravity(Gravity.CENTER);
            preview.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        }
    }
    private void runAction(String action) {
        // Any failure to send the action shows a toast and does not close the screen.
        try { WidgetActions.pending(this, widgetId, action, true).send(); }
        catch (Exception error) { Toast.makeText(this, "Action unavailable. Open Lootsplitter from your launcher.", Toast.LENGTH_LONG).show(); }
    }
    void save() {
        // save commits synchronously, so renderAll below draws with the new choices.
        CompanionSettings.save(this, widgetId, draft());
        OwnerWidgetProvider.renderAll(this); OwnerWidgetJob.schedule(this);
        // The configure result carries the widget id, as the widget host expects from a
        // configuration activity.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)); finish();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // The theme is set before super.onCreate and before any view is built, so widgets pick up
        // the light or dark style.
        setTheme(dark ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
        // Colors follow the system night mode.
        ink = dark ? Color.rgb(230, 238, 233) : Color.rgb(24, 32, 28);
        muted = dark ? Color.rgb(170, 186, 178) : Color.rgb(70, 84, 77);
        surface = dark ? Color.rgb(28, 32, 30) : Color.rgb(244, 245, 243);
        // Starting as cancelled means leaving by Back, Cancel or the check below reports that
        // nothing was configured.
        super.onCreate(savedInstanceState); setResult(RESULT_CANCELED);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetManager manager = AppWidgetManager.getInstance(this); AppWidgetProviderInfo info = manager.getAppWidgetInfo(widgetId);
        // Closes for a missing id, a deleted widget, or a widget from another
        // provider.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID || info == null || (!info.provider.getClassName().equals(CompanionWidgetProvider.class.getName()) && !info.provider.getClassName().equals(OwnerWidgetProvider.class.getName()))) { finish(); return; }
        // placementWidth comes from the widget's current options and is used only by the companion
        // preview.
        JSONObject settings = CompanionSettings.read(this, widgetId); companion = info.provider.getClassName().equals(CompanionWidgetProvider.class.getName()); placementWidth = CompanionWidgetProvider.widthDp(manager.getAppWidgetOptions(widgetId));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(20), dp(8), dp(4), dp(4));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(companion ? "4×1 companion settings" : "Field monitor settings", 20, ink); title.setTypeface(Typeface.DEFAULT_BOLD); titles.addView(title);
        // Menu item ids count the actions other than "settings" in order, and the click handler
        // repeats that count to map an id back to its action. For example, if "settings" is the
        // second action, the third action gets id 1.
        titles.addView(text("Lootsplitter widget · instance " + widgetId, 13, muted)); header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1)); TextView more = text("⋮", 24, ink); more.setGravity(Gravity.CENTER); more.setContentDescription("More actions"); more.setBackgroundResource(android.R.drawable.list_selector_background); more.setOnClickListener(view -> { android.widget.PopupMenu menu = new android.widget.PopupMenu(this, more); int menuId = 0; for (String action : WidgetActions.ACTIONS) if (!action.equals("settings")) menu.getMenu().add(Menu.NONE, menuId++, Menu.NONE, WidgetActions.label(action)); menu.setOnMenuItemClickListener(item -> { int index = 0; for (String action : WidgetActions.ACTIONS) if (!action.equals("settings") && index++ == item.getItemId()) { runAction(action); return true; } return false; }); menu.show(); }); header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48))); root.addView(header);
        // Touches are intercepted so the preview stays non-interactive.
        preview = new FrameLayout(this) { public boolean onInterceptTouchEvent(android.view.MotionEvent event) { return true; } };
        preview.setContentDescription("Preview of this widget with the choices below");
        // The companion preview is one short row; the field monitor preview is taller.
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, dp(companion ? 64 : 168));
        previewParams.setMargins(dp(16), dp(4), dp(16), dp(8)); root.addView(preview, previewParams);
        // A height of 0 with weight 1 lets the scroll area take the space left between the preview
        // and the button bar.
        ScrollView scroll = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20), 0, dp(20), dp(16)); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        if (companion) {
            body.addView(text("Pick a preset, or choose each line and button. Each widget keeps its own settings.", 14, ink));
            // The preset values are PRESETS plus "Custom" at the end, so presetOf's "Custom"
            // result has a matching position.
            String[] presetValues = new String[CompanionSettings.PRESETS.length + 1]; System.arraycopy(CompanionSettings.PRESETS, 0, presetValues, 0, CompanionSettings.PRESETS.length); presetValues[presetValues.length - 1] = CUSTOM;
            // The labels copy the values, and only the last entry gets its longer display text.
            String[] presetLabels = presetValues.clone(); presetLabels[presetLabels.length - 1] = "Custom (your own choices)"; choose(body, "preset", "Preset", presetValues, presetLabels, CompanionSettings.presetOf(settings));
            presetNote = text(CompanionSettings.presetNote(CompanionSettings.presetOf(settings)), 13, muted); presetNote.setPadding(0, dp(4), 0, 0); body.addView(presetNote);
            choose(body, "first", "Top line", CompanionSettings.CATEGORIES, CompanionSettings.labels(CompanionSettings.CATEGORIES), settings.optString("first"));
            choose(body, "second", "Bottom line", CompanionSettings.CATEGORIES, CompanionSettings.labels(CompanionSettings.CATEGORIES), settings.optString("second"));
            // A missing charts value is shown as "off", matching how presetOf treats it.
            choose(body, "charts", "Charts (24-hour requests and main runs, when the widget is at least 300 dp wide)", CompanionSettings.CHARTS, CompanionSettings.labels(CompanionSettings.CHARTS), settings.optString("charts", "off"));
            choose(body, "action1", "First button", WidgetActions.ACTIONS, WidgetActions.LABELS, settings.optString("action1"));
            choose(body, "action2", "Second button", WidgetActions.ACTIONS, WidgetActions.LABELS, settings.optString("action2"));
        }
        // Shown for both widget kinds; a missing or unknown theme matches no option, so the first
        // theme stays selected.
        choose(body, "theme", "Appearance", CompanionSettings.THEMES, CompanionSettings.labels(CompanionSettings.THEMES), settings.optString("theme"));
        TextView note = text("Tap a line on the widget for its full detail. Timers show elapsed wall time, not measured effort. Widgets use static status symbols (✓ healthy, ! attention, ✕ failure); continuous flashing is intentionally unsupported. Android may delay background delivery; logging continues on the backend.", 12, muted); note.setPadding(0, dp(20), 0, 0); body.addView(note);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); actions.setPadding(dp(16), dp(8), dp(16), dp(8)); actions.setBackgroundColor(surface);
        Button cancel = new Button(this, null, android.R.attr.borderlessButtonStyle); cancel.setText("Cancel"); cancel.setOnClickListener(view -> finish()); Button save = new Button(this); save.setText("Save widget"); save.setOnClickListener(view -> save());
        actions.addView(cancel); actions.addView(save); root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        // The root is padded by the system bars and any display cutout, so the header and the
        // buttons stay clear of them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom, left, right;
            // API 30 and later read typed insets; older versions use the system-window inset
            // getters.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                android.graphics.Insets safe = insets.getInsets(android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout());
                top = safe.top; bottom = safe.bottom; left = safe.left; right = safe.right;
            } else {
                top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom();
                left = insets.getSystemWindowInsetLeft(); right = insets.getSystemWindowInsetRight();
            }
            view.setPadding(left, top, right, bottom);
            // The insets are returned unchanged and are not consumed.
            return insets;
        });
        // The first preview is drawn once the content view and every spinner exist.
        setContentView(root); renderPreview();
    }
}
