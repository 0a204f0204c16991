/*
 * Draws the widget's small charts into bitmaps sized from dp and a clamped screen density: a
 * request sparkline with an optional error strip beneath it, a row of rounded bars, a row of error
 * bars, and a one-row pace marker mask. Each chart method converts its dp size with px, fills an
 * opaque bitmap with the palette's tile colour, and scales each series against its largest
 * non-null value, floored at 1 so empty or all-zero data never divides by zero. Palette holds two
 * fixed colour sets chosen with Palette.of, and onBackground swaps only the tile colour.
 */
package com.selbetro.lootsplit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Renders the widget's charts into small bitmaps.
 */
final class WidgetCharts {
  /**
   * Width in pixels of the pace strip; progress 0 to 100 maps onto columns 0 to 79.
   */
  static final int PACE_COLUMNS = 80;
  /**
   * Upper bound on the density factor, so a density of 3 draws like 2 and bitmap sizes stay at
   * most twice the dp size.
   */
  static final float MAX_SCALE = 2f;

  private WidgetCharts() {}

  /**
   * Immutable colour set for one theme; crit shares the error colour, and severity maps status
   * strings onto these colours.
   */
  static final class Palette {
    final boolean light;
    final int background;
    final int tile;
    final int ink;
    final int muted;
    final int faint;
    final int bar;
    final int error;
    final int line;
    final int warn;
    final int ok;
    final int info;
    final int crit;

    private Palette(boolean light) {
      this.light = light;
      background = light ? Color.rgb(247, 242, 228) : Color.rgb(7, 23, 18);
      tile = light ? Color.rgb(234, 232, 217) : Color.rgb(13, 38, 28);
      ink = light ? Color.rgb(32, 72, 51) : Color.rgb(230, 248, 236);
      muted = light ? Color.rgb(32, 72, 51) : Color.rgb(177, 214, 193);
      faint = light ? Color.rgb(85, 104, 90) : Color.rgb(122, 166, 141);
      bar = light ? Color.rgb(60, 138, 98) : Color.rgb(91, 220, 156);
      error = light ? Color.rgb(157, 42, 42) : Color.rgb(244, 114, 114);
      line = light ? Color.rgb(205, 207, 191) : Color.rgb(31, 64, 49);
      warn = light ? Color.rgb(133, 91, 8) : Color.rgb(238, 199, 113);
      ok = light ? Color.rgb(21, 112, 62) : Color.rgb(19, 245, 128);
      info = light ? Color.rgb(42, 93, 143) : Color.rgb(140, 196, 242);
      crit = error;
    }

    static Palette of(boolean light) {
      return light ? LIGHT : DARK;
    }

    /**
     * Copies every colour from base except tile, which onBackground sets to the background colour.
     */
    private Palette(Palette base, int tile) {
      light = base.light;
      background = base.background;
      this.tile = tile;
      ink = base.ink;
      muted = base.muted;
      faint = base.faint;
      bar = base.bar;
      error = base.error;
      line = base.line;
      warn = base.warn;
      ok = base.ok;
      info = base.info;
      crit = base.crit;
    }

    /** Same palette, with charts drawn directly on the background colour. */
    Palette onBackground() {
      return new Palette(this, background);
    }

    /**
     * Exact, case-sensitive matches only; null or any other string falls back to ok.
     */
    int severity(String value) {
      if ("critical".equals(value)) return crit;
      if ("warning".equals(value)) return warn;
      if ("info".equals(value)) return info;
      return ok;
    }
  }

  /**
   * Built once at class load; Palette.of returns these shared instances rather than new ones.
   */
  static final Palette DARK = new Palette(false);
  static final Palette LIGHT = new Palette(true);

  /**
   * Clamps density into 1..MAX_SCALE: density 0.75 gives 1, 2.625 gives 2.
   */
  static float scale(float density) {
    return Math.max(1f, Math.min(MAX_SCALE, density));
  }

  /**
   * Rounds to whole pixels and never returns less than 1; for example 9 dp at density 3 gives
   * round(9 * 2) = 18.
   */
  static int px(float dp, float density) {
    return Math.max(1, Math.round(dp * scale(density)));
  }

  /**
   * RGB_565 has no alpha, so the fill is opaque; sizes are raised to 1 because Bitmap.createBitmap
   * rejects zero dimensions.
   */
  private static Bitmap canvasBitmap(int width, int height, int color) {
    Bitmap bitmap =
        Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.RGB_565);
    bitmap.eraseColor(color);
    return bitmap;
  }

  private static Paint paint(int color) {
    Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
    value.setColor(color);
    return value;
  }

  /**
   * Per-channel linear mix: amount 0 returns first, 1 returns second, and Color.rgb makes the
   * result opaque.
   */
  private static int blend(int first, int second, float second_amount) {
    float inverse = 1f - second_amount;
    return Color.rgb(
        Math.round(Color.red(first) * inverse + Color.red(second) * second_amount),
        Math.round(Color.green(first) * inverse + Color.green(second) * second_amount),
        Math.round(Color.blue(first) * inverse + Color.blue(second) * second_amount));
  }

  /**
   * Largest non-null entry, or minimum when the array is null, empty, all null or never above it;
   * chart callers pass 1 so the result is a valid divisor.
   */
  private static long max(Long[] values, long minimum) {
    long result = minimum;
    if (values != null) {
      for (Long value : values) {
        if (value != null && value > result) result = value;
      }
    }
    return result;
  }

  /**
   * Strip height used by sparkline's layout, e.g. 18 px at density 2 or more.
   */
  static int errorStripPx(float density) {
    return px(9f, density);
  }

  static Bitmap sparkline(
      Long[] requests, Long[] errors, float width, float height, float density, Palette palette) {
    int pixels_width = px(width, density);
    int pixels_height = px(height, density);
    // The error strip only takes height when error data is given.
    int strip = errors == null ? 0 : errorStripPx(density);
    // Example: 40 dp high at density 1 with errors gives 40 - 9 = 31 px for the line chart; the
    // chart keeps at least 4 px.
    int chart_height = Math.max(4, pixels_height - strip);
    Bitmap bitmap = canvasBitmap(pixels_width, pixels_height, palette.tile);
    Canvas canvas = new Canvas(bitmap);
    float factor = scale(density);
    float inset = factor * 2f;
    int count = requests == null ? 0 : requests.length;
    long max = max(requests, 1);
    // Points span the width minus an inset on each side: 100 px at density 1 with 5 values gives a
    // step of (100 - 4) / 4 = 24 px; fewer than two values draw no line.
    if (count > 1) {
      float major_step = (pixels_width - inset * 2f) / (count - 1);
      // Area fill is the tile colour tinted 18% toward the bar colour.
      Paint fill = paint(blend(palette.tile, palette.bar, 0.18f));
      fill.setStyle(Paint.Style.FILL);
      Paint stroke = paint(palette.bar);
      stroke.setStyle(Paint.Style.STROKE);
      stroke.setStrokeWidth(1.6f * factor);
      stroke.setStrokeJoin(Paint.Join.ROUND);
      stroke.setStrokeCap(Paint.Cap.ROUND);
      Path line = new Path();
      Path area = new Path();
      float last_x = 0f;
      float last_y = 0f;
      float first_x = 0f;
      // open tracks whether a segment is in progress; a null value ends it, so gaps in the data
      // leave gaps in both line and area.
      boolean open = false;
      boolean any = false;
      float baseline = chart_height - 1f;
      // One extra pass with a null value closes the last open area segment.
      for (int index = 0; index <= count; index++) {
        Long value = index < count ? requests[index] : null;
        float x = inset + major_step * index;
        if (value == null) {
          if (open) {
            area.lineTo(last_x, baseline);
            area.lineTo(first_x, baseline);
            area.close();
            open = false;
          }
          continue;
        }
        // Value max maps to y = inset and 0 maps to the baseline; with baseline 30 and inset 2,
        // half of max lands at 30 - 0.5 * 28 = 16.
        float y = baseline - ((float) value / max) * (baseline - inset);
        if (!open) {
          line.moveTo(x, y);
          // The area polygon starts on the baseline so each segment closes into a filled shape
          // under its line.
          area.moveTo(x, baseline);
          area.lineTo(x, y);
          first_x = x;
          open = true;
        } else {
          line.lineTo(x, y);
          area.lineTo(x, y);
        }
        any = true;
        last_x = x;
        last_y = y;
      }
      canvas.drawPath(area, fill);
      canvas.drawPath(line, stroke);
      // The end dot is drawn only when the final value itself is present, not for a point before a
      // trailing gap.
      if (any && requests[count - 1] != null) {
        canvas.drawCircle(last_x, last_y, 2.4f * factor, paint(palette.bar));
      }
    }
    if (errors != null) {
      // Puts the strip's baseline on the bitmap's bottom row, below the chart area.
      float strip_y = chart_height + strip - 1f;
      Paint baseline = paint(palette.line);
      baseline.setStrokeWidth(Math.max(1f, factor));
      canvas.drawLine(0, strip_y, pixels_width, strip_y, baseline);
      long errors_max = max(errors, 1);
      // Error bars divide the full width evenly with no inset, each at least 1.4 units wide; null,
      // zero and negative counts draw nothing.
      float step = pixels_width / (float) Math.max(1, errors.length);
      float bar_width = Math.max(1.4f * factor, step - factor);
      Paint error = paint(palette.error);
      for (int index = 0; index < errors.length; index++) {
        Long value = errors[index];
        if (value == null || value <= 0) continue;
        // Scaled against the largest error count but never shorter than inset, so a single error
        // stays visible.
        float bar_height = Math.max(inset, (float) value / errors_max * (strip - inset));
        float left = index * step;
        canvas.drawRoundRect(
            new RectF(left, strip_y - bar_height, left + bar_width, strip_y),
            factor, factor, error);
      }
    }
    return bitmap;
  }

  /**
   * Draws one rounded bar per value, bottom-aligned across the width in the active colour; pending
   * flags add a faint dot above matching bars.
   */
  static Bitmap bars(
      Long[] values, boolean[] pending, float width, float height, float density, Palette palette, int active) {
    int pixels_width = px(width, density);
    int pixels_height = px(height, density);
    float factor = scale(density);
    Bitmap bitmap = canvasBitmap(pixels_width, pixels_height, palette.tile);
    Canvas canvas = new Canvas(bitmap);
    int count = values == null ? 0 : values.length;
    if (count == 0) return bitmap;
    float gap = 2f * factor;
    // Bars share the width left after gaps: 50 px with 5 values and gap 2 gives (50 - 8) / 5 = 8.4
    // px each.
    float bar_width = (pixels_width - gap * (count - 1)) / count;
    float bottom = pixels_height - 1f;
    // Leaves 3 units above the bottom row; a null value draws a faint outline exactly that tall,
    // while real bars scale to chart_height.
    float chart_height = bottom - 3f * factor;
    long max = max(values, 1);
    for (int index = 0; index < count; index++) {
      float left = index * (bar_width + gap);
      Long value = values[index];
      if (value == null) {
        Paint empty = paint(palette.faint);
        empty.setStyle(Paint.Style.STROKE);
        empty.setStrokeWidth(Math.max(1f, factor));
        canvas.drawRoundRect(
            new RectF(left + factor, chart_height, left + bar_width - factor, bottom),
            factor, factor, empty);
        continue;
      }
      // At least gap tall, so a zero value still shows a stub.
      float bar_height = Math.max(gap, ((float) value / max) * chart_height);
      // The last bar is the current one and gets the full colour.
      int color = index == count - 1 ? active : blend(palette.tile, active, 0.62f);
      // Earlier bars mix 62% of active with 38% of the tile colour.
      Paint fill = paint(color);
      canvas.drawRoundRect(
          new RectF(left, bottom - bar_height, left + bar_width, bottom), gap, gap, fill);
      // pending may be null or shorter than values; missing entries count as not pending.
      if (pending != null && index < pending.length && pending[index]) {
        canvas.drawCircle(left + bar_width / 2f, bottom - bar_height - gap,
            1.2f * factor, paint(palette.faint));
      }
    }
    return bitmap;
  }

  /**
   * Draws error counts as bars rising from a bottom baseline, with faint outlines for null entries
   * and nothing for zero or negative ones; the baseline is drawn even with no values.
   */
  static Bitmap errorBars(
      Long[] values, float width, float height, float density, Palette palette) {
    int pixels_width = px(width, density);
    int pixels_height = px(height, density);
    float factor = scale(density);
    Bitmap bitmap = canvasBitmap(pixels_width, pixels_height, palette.tile);
    Canvas canvas = new Canvas(bitmap);
    float baseline = pixels_height - 1f;
    Paint line = paint(palette.line);
    line.setStrokeWidth(Math.max(1f, factor));
    canvas.drawLine(0, baseline, pixels_width, baseline, line);
    int count = values == null ? 0 : values.length;
    if (count <= 0) return bitmap;
    float gap = 1.5f * factor;
    float bar_width = (pixels_width - gap * (count - 1)) / count;
    long max = max(values, 1);
    for (int index = 0; index < count; index++) {
      Long value = values[index];
      float left = index * (bar_width + gap);
      if (value == null) {
        Paint empty = paint(palette.faint);
        empty.setStyle(Paint.Style.STROKE);
        empty.setStrokeWidth(Math.max(1f, factor));
        canvas.drawRoundRect(
            new RectF(left + factor, baseline - 3f * factor, left + bar_width - factor, baseline),
            factor, factor, empty);
        continue;
      }
      if (value <= 0) continue;
      float min_height = 2f * factor;
      float track_height = baseline - min_height;
      // Bars reach at most 2 units below the top and are never under 2 units tall.
      float bar_height = Math.max(min_height, ((float) value / max) * track_height);
      canvas.drawRoundRect(
          new RectF(left, baseline - bar_height, left + bar_width, baseline),
          gap, gap, paint(palette.error));
    }
    return bitmap;
  }

  /** A one-pixel-high alpha mask marking the progress percentage in one of the columns. */
  static Bitmap paceStrip(double progress) {
    // Returns null instead of a bitmap for NaN, infinite or negative progress; values above 100
    // clamp to the last column.
    if (!Double.isFinite(progress) || progress < 0d) return null;
    Bitmap bitmap = Bitmap.createBitmap(PACE_COLUMNS, 1, Bitmap.Config.ALPHA_8);
    // Example: progress 50 gives round(0.5 * 79) = 40, and progress 150 gives column 79.
    int column = Math.max(
        0, Math.min(PACE_COLUMNS - 1, (int) Math.round(Math.min(100d, progress) / 100d * (PACE_COLUMNS - 1))));
    // An ALPHA_8 bitmap keeps only the alpha, 220 here; the colour channels are dropped.
    bitmap.setPixel(column, 0, Color.argb(220, 0, 0, 0));
    return bitmap;
  }
}
