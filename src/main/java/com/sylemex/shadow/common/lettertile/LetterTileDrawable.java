/*
 * Draws a round tile whose fill color comes from the letter's hash, with the letter's first
 * character upper-cased on top, or a person icon when the text does not start with an ASCII
 * letter. Tiles are made through create, which sets the letter. The color table, colors, font
 * ratio, icon and text paint are static: the first construction loads them and every tile then
 * shares them. Alpha and color filter set on a tile are kept on its own paint and copied onto the
 * shared text paint at each draw.
 */
package com.sylemex.shadow.common.lettertile;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.sylemex.shadow.R;

/**
 * Drawable used to draw letter tiles.
 */
public class LetterTileDrawable extends Drawable {
  /**
   * Shared by all tiles and rewritten on every draw, for both the circle fill and the letter.
   */
  private static final Paint textPaint = new Paint();
  private static final Rect textBounds = new Rect();

  /**
   * One-element buffer so getTextBounds and drawText can take a single char without building a
   * string.
   */
  private static final char[] charBuffer = new char[1];

  private static int defaultColor;
  private static int fontColor;
  private static float fontSizeRatio;
  private static TypedArray colors;
  private static Drawable defaultIcon;

  private final Paint paint;
  private String letter;
  private String colorKey;

  private LetterTileDrawable(Context context) {
    paint = new Paint();
    paint.setFilterBitmap(true);
    paint.setDither(true);
    Resources res = context.getResources();

    // colors doubles as the loaded flag: only the first construction reads resources and sets up
    // the text paint, and later tiles reuse them even when built from another context or theme.
    if (colors == null) {
      colors = res.obtainTypedArray(R.array.letter_tile_colors);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        defaultColor = res.getColor(R.color.letter_tile_default_color, context.getTheme());
        fontColor = res.getColor(R.color.letter_tile_font_color, context.getTheme());
      } else {
        //noinspection deprecation
        defaultColor = res.getColor(R.color.letter_tile_default_color);
        //noinspection deprecation
        fontColor = res.getColor(R.color.letter_tile_font_color);
      }
      fontSizeRatio = res.getFraction(R.dimen.letter_to_tile_ratio, 1, 1);
      defaultIcon = res.getDrawable(R.drawable.ic_person_black_24dp, context.getTheme());

      textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setAntiAlias(true);
    }
  }

  private static Drawable getDefaultIcon() {
    return defaultIcon;
  }

  public static LetterTileDrawable create(Context context, String letter) {
    LetterTileDrawable drawable = new LetterTileDrawable(context);
    drawable.setLetter(letter);
    return drawable;
  }

  private static boolean isLetter(char c) {
    if ('A' <= c && c <= 'Z') {
      return true;
    }
    return 'a' <= c && c <= 'z';
  }

  private void setLetter(String letter) {
    this.letter = letter;
    if (!TextUtils.isEmpty(this.letter)) {
      // The key is the decimal text of the letter's hash, which pickColor hashes again; an empty
      // or null letter leaves colorKey null, so the default color is used.
      colorKey = String.valueOf(letter.hashCode());
    }
  }

  @Override
  public void draw(Canvas canvas) {
    final Rect bounds = getBounds();
    if (!isVisible() || bounds.isEmpty()) {
      return;
    }
    drawTile(canvas);
  }

  private void drawTile(Canvas canvas) {
    // The circle uses the text paint, so the alpha and color filter copied from the instance paint
    // also apply to the fill.
    textPaint.setColor(pickColor(colorKey));
    // setColor also replaces the paint's alpha, so the tile's alpha has to be applied after it.
    textPaint.setAlpha(paint.getAlpha());
    textPaint.setColorFilter(paint.getColorFilter());
    Rect bounds = getBounds();
    // The radius is half the shorter side, so non-square bounds get a circle centred in them.
    int minDimension = Math.min(bounds.width(), bounds.height());
    //noinspection SuspiciousNameCombination
    canvas.drawCircle(bounds.centerX(), bounds.centerY(), minDimension / 2, textPaint);

    if (!TextUtils.isEmpty(letter) && isLetter(letter.charAt(0))) {
      charBuffer[0] = Character.toUpperCase(letter.charAt(0));
      textPaint.setTextSize(fontSizeRatio * minDimension);
      textPaint.getTextBounds(charBuffer, 0, 1, textBounds);
      textPaint.setColor(fontColor);
      // Reapplied because the setColor just above reset the alpha.
      textPaint.setAlpha(paint.getAlpha());
      // drawText takes the baseline as y, so adding half the glyph height centres the capital;
      // e.g. a tile centred at 50 with a 40 px tall glyph draws at baseline 70.
      canvas.drawText(charBuffer, 0, 1, bounds.centerX(), bounds.centerY() + textBounds.height() / 2, textPaint);
    } else {
      Drawable drawable = getDefaultIcon();
      // E.g. 100 by 60 bounds give 60 * 0.8 / 2 = 24, so the icon fills a 48 px square about the
      // centre.
      int dimension = (int) (Math.min(bounds.width(), bounds.height()) * 0.8f / 2f); //80% of half of smallest dimention
      // The icon is shared by all tiles, so its bounds are set again on every draw.
      drawable.setBounds(new Rect(bounds.centerX() - dimension, bounds.centerY() - dimension, bounds.centerX() + dimension, bounds.centerY() + dimension));
      drawable.draw(canvas);
    }

  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  /**
   * The tile draws a circle with transparent corners, so it reports translucent.
   */
  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  private int pickColor(String key) {
    if (TextUtils.isEmpty(key)) return defaultColor;
    // Example: letter "A" hashes to 65, key "65" hashes to 1727, and with eight colors the index
    // is 1727 % 8 = 7; an entry that is not a color falls back to defaultColor.
    int hash = Math.abs(key.hashCode());
    // Pick a color based on the hash code.
    return colors.getColor(hash % colors.length(), defaultColor);
  }
}
