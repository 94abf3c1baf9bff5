/*
 * Holds the app's theme state as a lazily created singleton and applies theme colors, fonts, text
 * styling and images to views. Themes come from the asset files theme.json and
 * container_theme.json, read on the io scheduler through RxJava Singles, and the bundled theme
 * becomes the event theme when none has been loaded. Color strings in hex or rgb/rgba form go
 * through parseColor, which caches results in a concurrent map because background loaders also
 * call it. Images and fonts load on AsyncTask subclasses: images come from the active event's
 * database attachments or from assets, and fonts are copied into a cache directory and kept in
 * mFonts. setBackgroundImage computes the GL maximum texture size before starting a loader,
 * because reduceBitmapSize reads that value.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.EventTheme;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import timber.log.Timber;

public class ThemeHelper {
  protected static final String THEME_ASSETS_PREFIX = "theme/";
  /**
   * Matches "rgb(" or "rgba(" followed by three numbers and an optional fourth, with optional
   * signs and decimals. Groups 2 to 4 are the channels and group 5 is alpha. It is applied to the
   * lowercased input.
   */
  protected static final String RGBA_REGEX_PATTERN =
      "(rgb|rgba)\\s*\\(\\s*([-+]?[0-9]*\\.?[0-9]+)\\s*,\\s*([-+]?[0-9]*\\.?[0-9]+)\\s*,\\s*([-+]?[0-9]*\\.?[0-9]+)\\s*\\,?\\s*([-+]?[0-9]*\\.?[0-9]+)?\\s*\\)\\s*";
  /**
   * Matches '#' and then four groups of zero to two uppercase hex digits, so lowercase digits fail
   * here. parseColorInner only reaches this pattern for lengths other than 7 and 9, after
   * shorthand expansion.
   */
  protected static final String HEX_REGEX_PATTERN =
      "(#)([0-9A-F]{0,2})?([0-9A-F]{0,2})([0-9A-F]{0,2})([0-9A-F]{0,2})";
  /**
   * Finds a resizable-image marker anywhere in the name: "_r" and then four integers separated by
   * 'x'. For "my_button_r1x2x3x4.png", groups 1 to 4 are 1, 2, 3 and 4.
   */
  protected static final String PATCHES_REGEX_PATTERN = ".*_r(\\d+)x(\\d+)x(\\d+)x(\\d+).*";

  protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
  protected static final ImageLoader mImageLoader = ImageLoader.getInstance();

  /**
   * Set from ActionBarSpotmanMenuItemBackgroundImageLoader.onSuccess when a non-null icon loads.
   * It is static, so it outlives any one helper call.
   */
  protected static Drawable spotmanDrawable;
  protected static ThemeHelper mInstance;
  protected static final String TAG = ThemeHelper.class.getSimpleName();

  /**
   * Null until the first setBackgroundImage call. It is 0 when the EGL query fails, and 0 turns
   * off the texture cap in reduceBitmapSize.
   */
  protected static Integer mGlMaxTextureSize;

  /**
   * Theme read from theme.json. It is filled by the bundled Single and is the target of
   * resetEventTheme.
   */
  protected EventTheme mBundledTheme;
  /**
   * The theme in current use, set by loadEventTheme or seeded from the bundled theme. Image
   * loaders and setBackgroundImage fall back to it.
   */
  protected EventTheme mEventTheme;
  /**
   * Theme read from container_theme.json, used by setBackgroundImageFromAsset.
   */
  protected EventTheme mContainerTheme;

  /**
   * Kept so that repeated getter calls return the same Single. No caching operator is applied, so
   * each new subscription runs the callable and reads the file again until doOnSuccess stores the
   * theme.
   */
  @Nullable private Single<EventTheme> bundleThemeSingle;
  @Nullable private Single<EventTheme> containerThemeSingle;

  /**
   * Cache of fonts loaded from theme files
   */
  protected Map<String, Typeface> mFonts =
      Collections.synchronizedMap(new LinkedHashMap<String, Typeface>());

  /**
   * Home icons keyed by icon path. ActionBarHomeIconImageLoader stores each successful result
   * here.
   */
  protected Map<String, Drawable> mSpotmanDrawables = new HashMap<String, Drawable>();

  /**
   * Builds nine-patch drawables from the inset numbers parsed out of file names.
   */
  protected NinePatchBitmapFactory mNinePatchFactory = new NinePatchBitmapFactory();

  /**
   * Concurrent because AssetImageLoader.doInBackground tints through parseColor off the main
   * thread. Keys are the strings after shorthand expansion, so "#ABC" is stored under "#AABBCC".
   * Only successful parses are stored.
   */
  private ConcurrentHashMap<String, Integer> colorsCache = new ConcurrentHashMap<>();

  // Cached regex pattern
  protected Pattern mColorRgbPattern = Pattern.compile(RGBA_REGEX_PATTERN);
  protected Pattern mColorHexPattern = Pattern.compile(HEX_REGEX_PATTERN);
  protected Pattern mImageResizablePatches = Pattern.compile(PATCHES_REGEX_PATTERN);

  /**
   * Synchronized, so concurrent first calls create only one instance. The constructor is
   * protected, so callers outside the package and subclasses get the helper only through this
   * method.
   */
  public static synchronized ThemeHelper getInstance() {
    if (mInstance == null) {
      mInstance = new ThemeHelper();
    }

    return mInstance;
  }

  /**
   * Adds a one-dp line across the parent's full width. Returns null and adds
   * nothing when no color is given.
   */
  @Deprecated
  public View addTableSeparator(String mainColor, ViewGroup parent) {
    if (Strings.isNullOrEmpty(mainColor)) {
      return null;
    }

    LinearLayout lineView = new LinearLayout(parent.getContext());
    // The height is 1dp converted to pixels by DeviceHelper.toDensity.
    lineView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DeviceHelper.toDensity(1f)));
    setBackgroundColor(mainColor, lineView);

    parent.addView(lineView);

    return lineView;
  }

  /**
   * After clearing, setFont loads every font again through AssetFontLoader. This includes fonts
   * that were stored as Typeface.DEFAULT after a database failure.
   */
  public void clearFontCache() {
    mFonts.clear();
  }

  /**
   * Same as the four-argument form with no border color.
   */
  public Drawable createColoredDrawable(
      String fillColor, String pressedColor, int rounded) {
    return createColoredDrawable(fillColor, pressedColor, null, rounded);
  }

  /**
   * Returns a StateListDrawable when both fill and pressed colors parse, with the pressed shape
   * used for the pressed and selected states. If only the fill parses, it returns a plain rounded
   * shape without a border. If the fill is missing or cannot be parsed, it returns null. rounded
   * is a corner radius in pixels and is not density-converted.
   */
  public Drawable createColoredDrawable(
      String fillColor,
      String pressedColor,
      String borderColor,
      int rounded) {
    Integer parsedFillColor = null, parsedPressedColor = null, parsedBorderColor = null;

    if (!Strings.isNullOrEmpty(fillColor)) {
      parsedFillColor = parseColor(fillColor);
    }

    if (!Strings.isNullOrEmpty(pressedColor)) {
      parsedPressedColor = parseColor(pressedColor);
    }

    if (!Strings.isNullOrEmpty(borderColor)) {
      parsedBorderColor = parseColor(borderColor);
    }

    int borderWidth = (int) DeviceHelper.toDensity(1f);

    Drawable resultDrawable = null;

    if (parsedFillColor != null && parsedPressedColor != null) {

      // mutate() gives this shape its own state, so setting color, stroke and radius cannot change
      // other drawables sharing a constant state.
      GradientDrawable drawable = (GradientDrawable) new GradientDrawable().mutate();

      if (parsedFillColor != null) {
        drawable.setColor(parsedFillColor);
      }

      if (parsedBorderColor != null) {
        drawable.setStroke(borderWidth, parsedBorderColor);
      }

      drawable.setCornerRadius(rounded);

      // Copies the configured shape through its constant state and mutates the copy. Recoloring
      // the pressed shape then leaves the normal shape unchanged. Stroke and radius are set again
      // on the copy.
      GradientDrawable pressedDrawable = (GradientDrawable) drawable.getConstantState().newDrawable().mutate();

      if (parsedPressedColor != null) {
        pressedDrawable.setColor(parsedPressedColor);
      }

      if (parsedBorderColor != null) {
        pressedDrawable.setStroke(borderWidth, parsedBorderColor);
      }

      pressedDrawable.setCornerRadius(rounded);

      StateListDrawable stateDrawable = new StateListDrawable();

      // StateListDrawable uses the first entry that matches, so the WILD_CARD default must be
      // added after the pressed and selected entries or it would hide them.
      stateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
      stateDrawable.addState(new int[] {android.R.attr.state_selected}, pressedDrawable);
      stateDrawable.addState(StateSet.WILD_CARD, drawable);

      resultDrawable = stateDrawable;

    } else if (parsedFillColor != null) {

      GradientDrawable drawable = (GradientDrawable) new GradientDrawable().mutate();

      drawable.setColor(parsedFillColor);
      drawable.setCornerRadius(rounded);

      resultDrawable = drawable;
    }

    return resultDrawable;
  }

  /**
   * Returns the stored theme at once when there is one. Otherwise it returns a Single that reads
   * container_theme.json on the io scheduler and stores the result on success. An IOException
   * reaches the subscriber as an error.
   */
  public Single<EventTheme> getContainerTheme() {
    if (mContainerTheme != null) {
      return Single.just(mContainerTheme);
    }

    if (containerThemeSingle == null) {
      containerThemeSingle = Single.fromCallable(this::getContainerThemeSync)
              .subscribeOn(Schedulers.io())
              .doOnSuccess((theme) -> mContainerTheme = theme);
    }

    return containerThemeSingle;
  }

  /**
   * Returns the stored bundled theme immediately, or the shared Single that loads it.
   */
  public Single<EventTheme> getBundledTheme() {
    if (mBundledTheme != null) {
      return Single.just(mBundledTheme);
    }

    return getBundleThemeSingle();
  }

  private Single<EventTheme> getBundleThemeSingle() {
    if (bundleThemeSingle == null) {
      bundleThemeSingle = Single.fromCallable(this::getBundleThemeSync)
              .subscribeOn(Schedulers.io())
              .doOnSuccess((theme) -> {
                mBundledTheme = theme;

                if (mEventTheme == null) {
                  mEventTheme = mBundledTheme;
                }
              });
    }

    return bundleThemeSingle;
  }

  /**
   * When no theme is set, it reads theme.json synchronously on the calling thread and returns it
   * without storing it. Each call repeats the read until a Single or loadEventTheme sets
   * mEventTheme. If that read fails, it logs and returns null.
   */
  public EventTheme getEventTheme() {
    if (mEventTheme == null) {
      try {
        return getBundleThemeSync();
      } catch (IOException e) {
        Timber.e("Unable to load bundle theme", e);
      }
    }

    return mEventTheme;
  }

  @NonNull
  private EventTheme getContainerThemeSync() throws IOException {
    return getThemeSync("container_theme.json");
  }

  @NonNull
  private EventTheme getBundleThemeSync() throws IOException {
    return getThemeSync("theme.json");
  }

  /**
   * Reads the named asset as a JSON tree with the shared ObjectMapper and wraps it in an
   * EventTheme. Read or parse failures are thrown as IOException.
   */
  @NonNull
  private EventTheme getThemeSync(String fileName) throws IOException {
    ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();
    InputStream inputStream = mApp.getResources().getAssets().open(fileName);

    EventTheme eventTheme = new EventTheme(objectMapper.readTree(inputStream), true);
    inputStream.close();

    return eventTheme;
  }

  /**
   * A null theme is ignored and the current theme stays. Otherwise the new theme replaces the old
   * one and Themer's top selectors are cleared.
   */
  public void loadEventTheme(@Nullable EventTheme eventTheme) {
    if (eventTheme == null) {
      return;
    }

    mEventTheme = eventTheme;

    Themer.clearTopSelectors();
  }

  /**
   * Reset to bundled color theme
   */
  public void resetEventTheme() {
    // If the bundled Single never completed, mBundledTheme is null. mEventTheme then becomes null
    // and getEventTheme falls back to reading theme.json on each call.
    mEventTheme = mBundledTheme;

    Themer.clearTopSelectors();
  }

  /**
   * Returns null for empty, null or literal "null" input and for any string that fails to parse.
   * The failure is only logged.
   */
  public Integer parseColor(@Nullable String color) {
    if (isNoColor(color)) {
      return null;
    }

    try {
      return parseColorInner(color);
    } catch (Exception e) {
      PrireRoLog.w(TAG, "Can't parse color's string: " + color);
      return null;
    }
  }

  /**
   * Same parsing as the nullable form, but the caller's default stands in for missing or
   * unparseable input.
   */
  public int parseColor(
      String color,
      int defaultColor) {
    if (isNoColor(color)) {
      return defaultColor;
    }

    try {
      return parseColorInner(color);
    } catch (Exception e) {
      PrireRoLog.w(TAG, "Can't parse string color: " + color + "; use default color: " + defaultColor);
      return defaultColor;
    }
  }

  /**
   * The literal text "null" counts as no color, in the same way as a null or empty string.
   */
  public boolean isNoColor(String color) {
    return Strings.isNullOrEmpty(color) || "null".equals(color);
  }

  /**
   * A hit in the cache returns at once. Shorthand "#RGB" and "#RGBA" are doubled per digit: "#F80"
   * becomes "#FF8800". 7- and 9-character strings go to Color.parseColor, which reads 9 characters
   * as #AARRGGBB. Any other length is tried against the uppercase hex pattern and then the
   * lowercased rgb pattern. Strings that match neither pattern throw IllegalArgumentException, and
   * parseColor turns that into null or the default.
   */
  private int parseColorInner(String color) throws IllegalArgumentException {
    if (color == null) {
      throw new IllegalArgumentException("Color can't be null");
    }

    if (colorsCache.containsKey(color)) {
      return colorsCache.get(color);
    }

    boolean hex = false;

    Matcher colorMatcher = null;

    if (color.length() == 4) {
      color =
          "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(
              3) + color.charAt(3);
    }

    if (color.length() == 5) {
      color =
          "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(
              3) + color.charAt(3) + color.charAt(4) + color.charAt(4);
    }

    if (color.length() == 7 || color.length() == 9) {

      int parsedColor = Color.parseColor(color);

      colorsCache.put(color, parsedColor);

      return parsedColor;
    } else {
      colorMatcher = mColorHexPattern.matcher(color);

      if (colorMatcher.matches()) {
        hex = true;
      } else {
        colorMatcher = mColorRgbPattern.matcher(color.toLowerCase());

        if (colorMatcher.matches()) {
          hex = false;
        } else {
          throw (new IllegalArgumentException("Unable to parse color for string: " + color));
        }
      }
    }

    float r, g, b;

    float a = 255f;

    // Both patterns have five groups, so alpha depends only on whether the fourth value was
    // present and non-empty.
    boolean alpha = colorMatcher.groupCount() >= 5 && colorMatcher.group(5) != null && !colorMatcher.group(5)
                              .equals("");

    int offset = 0;

    // The hex layout puts alpha first: with alpha, the groups are A=2, R=3, G=4, B=5, which is why
    // offset becomes 1. In the rgba layout alpha is last and the channels stay at groups 2 to 4.
    if (alpha) {
      int alphaPos = hex ? 2 : 5;

      if (hex) {
        a = Integer.parseInt(colorMatcher.group(alphaPos), 16);

        if (a < 0f || a > 255f) {
          a = 255f;
        }
      } else {
        // A fractional alpha is scaled: "rgba(255, 128, 0, 0.5)" gives a = 127.5, then
        // Color.argb(127, 255, 128, 0) after the int casts. Exactly 1 is kept as 1, not 255.
        a = Float.parseFloat(colorMatcher.group(alphaPos));

        if (a > 0f && a < 1f) {
          a = a * 255f;
        }
      }

      offset = hex ? 1 : 0;
    }

    if (hex) {
      // Without alpha, "#ABCDE" (length 6) matches as AB, CD, E, so r=0xAB, g=0xCD, b=0xE. An
      // empty group such as in "#" makes Integer.parseInt throw NumberFormatException, which is an
      // IllegalArgumentException.
      r = Integer.parseInt(colorMatcher.group(offset + 2), 16);
      g = Integer.parseInt(colorMatcher.group(offset + 3), 16);
      b = Integer.parseInt(colorMatcher.group(offset + 4), 16);
    } else {
      r = Float.parseFloat(colorMatcher.group(offset + 2));
      g = Float.parseFloat(colorMatcher.group(offset + 3));
      b = Float.parseFloat(colorMatcher.group(offset + 4));

      // Values strictly between 0 and 1 are treated as fractions of 255, so 0.2 becomes 51. Whole
      // numbers are taken as given.
      if (r > 0f && r < 1f) {
        r = r * 255f;
      }

      if (g > 0f && g < 1f) {
        g = g * 255f;
      }

      if (b > 0f && b < 1f) {
        b = b * 255f;
      }
    }

    // A channel outside 0 to 255 is forced to 255, not clamped to the nearest bound, so -10
    // becomes 255.
    if (r < 0f || r > 255f) {
      r = 255f;
    }

    if (g < 0f || g > 255f) {
      g = 255f;
    }

    if (b < 0f || b > 255f) {
      b = 255f;
    }

    int parsedColor = Color.argb((int) a, (int) r, (int) g, (int) b);

    colorsCache.put(color, parsedColor);

    return parsedColor;
  }

  public void setBackground(Drawable image, View view) {
    view.setBackground(image);
  }

  /**
   * Selected and pressed entries come before the WILD_CARD default, which must be last because the
   * first matching entry wins.
   */
  public void setBackground(
      Drawable image,
      Drawable imageSelected,
      View view) {

    StateListDrawable stateList = new StateListDrawable();

    stateList.addState(new int[] {android.R.attr.state_selected}, imageSelected);
    stateList.addState(new int[] {android.R.attr.state_pressed}, imageSelected);
    stateList.addState(StateSet.WILD_CARD, image);

    setBackground(stateList, view);
  }

  /**
   * loadResource uses the returned string as the lookup key for both database attachments and
   * asset paths.
   */
  protected String locateResource(final String path) {
    final int density = mApp.getResources().getDisplayMetrics().densityDpi;

    String name = path.substring(path.lastIndexOf('/') + 1, path.length());
    String extension = name.indexOf('.') > 0 ? name.substring(name.indexOf('.') + 1, name.length()) : null;

    return path.replace(name, extension != null ? name.replace("." + extension, "." + extension) : name);
  }

  /**
   * Resolves a font path in steps: the in-memory cache first, then a copy of the event database's
   * "theme" attachment written under the cache's "fonts" directory. The copied file is then loaded
   * with Typeface.createFromFile. With no active event it returns Typeface.DEFAULT without caching
   * it. The canonical-path check rejects names that resolve outside the fonts directory, such as
   * "../x.ttf". Failures other than a DatabaseOperationException are not cached, so the next
   * setFont tries again.
   */
  abstract class AssetFontLoader extends AsyncTask<Void, Void, Typeface> {
    protected final String mFontPath;

    public AssetFontLoader(String fontPath) {
      mFontPath = fontPath;
    }

    @Override
    protected Typeface doInBackground(Void... params) {
      try {
        if (mFonts.get(mFontPath) != null) {
          return mFonts.get(mFontPath);
        }

        File cacheDir =
            new File(ExternalStorageHelper.getCacheDir(mApp).getAbsolutePath(), "fonts");

        if (!cacheDir.isDirectory() && !cacheDir.mkdir()) {
          throw new Exception("Unable to create font cache directory");
        }

        if (mApp.getActiveEvent() == null) {
          return Typeface.DEFAULT;
        }

        File font = new File(cacheDir, mFontPath);

        if (!font.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
          throw new Exception("Font path is outside of the font cache directory: " + mFontPath);
        }

        PrireRoDatabase prireRoDatabase = mApp.getActiveEvent().getEventDatabase();
        InputStream stream = prireRoDatabase.getAttachment("theme", mFontPath);

        FileOutputStream fos = new FileOutputStream(font);

        byte[] buffer = new byte[1024];
        int bytesRead;

        while ((bytesRead = stream.read(buffer)) > 0) {
          fos.write(buffer, 0, bytesRead);
        }
        stream.close();

        fos.flush();
        fos.close();

        Typeface typeface = Typeface.createFromFile(font);

        mFonts.put(mFontPath, typeface);

        return typeface;
      } catch (DatabaseOperationException e) {
        PrireRoLog.e(TAG, "Unable to load font from theme file", e);

        // If typeface not found, put it as default
        // to prevent repeated lookups for non-existent fonts
        mFonts.put(mFontPath, Typeface.DEFAULT);

        return Typeface.DEFAULT;
      } catch (Exception e) {
        PrireRoLog.e(TAG, "Unable to load font from theme file", e);
        return Typeface.DEFAULT;
      }
    }
  }

  /**
   * Background loader for one image path with an optional selected-state path. Its setters return
   * this so callers can chain them before execute. Subclasses supply onSuccess and apply the
   * drawable on the main thread. The no-argument constructor takes the current event theme and
   * sets no size limit, so those images are never downscaled.
   */
  abstract class AssetImageLoader extends AsyncTask<Void, Void, Drawable> {
    protected Integer mReqWidth, mReqHeight;
    protected String mBackgroundPath, mBackgroundSelectedPath, mTintColor, mPathKey;
    protected int mCornerRadius;
    protected EventTheme eventTheme;

    protected AssetImageLoader() {
      eventTheme = getEventTheme();
      mPathKey = mApp.isDualPanes() ? "tablet" : "phone";
    }

    protected AssetImageLoader(int reqWidth, int reqHeight, EventTheme eventTheme) {
      mReqWidth = reqWidth;
      mReqHeight = reqHeight;
      this.eventTheme = eventTheme;

      mPathKey = mApp.isDualPanes() ? "tablet" : "phone";
    }

    public AssetImageLoader setBackgroundPath(String background, String backgroundSelected) {
      mBackgroundPath = background;
      mBackgroundSelectedPath = backgroundSelected;
      return this;
    }

    public AssetImageLoader setCornerRadius(int radius) {
      mCornerRadius = radius;
      return this;
    }

    public AssetImageLoader setColorFilter(String colorFilter) {
      mTintColor = colorFilter;
      return this;
    }

    @Override
    protected void onError(Throwable ex) {
      PrireRoLog.e(TAG, "Unable to parse image path: " + mBackgroundPath);
    }

    /**
     * The main image is loaded, tinted and rounded first. A selected path that loads wraps both
     * images in a state list. If the selected image is missing, the plain image is returned.
     */
    @Override
    protected Drawable doInBackground(Void... param) throws Exception {
      Drawable image = loadResource(mBackgroundPath, mReqWidth, mReqHeight);

      if (!Strings.isNullOrEmpty(mTintColor)) {
        ThemeHelper.this.setColorFilter(image, mTintColor);
      }

      if (mCornerRadius > 0 && image instanceof GradientDrawable) {
        ((GradientDrawable) image).setCornerRadius(mCornerRadius);
      }

      if (mBackgroundSelectedPath != null) {
        Drawable imageSelected = loadResource(mBackgroundSelectedPath, mReqWidth, mReqHeight);

        if (!Strings.isNullOrEmpty(mTintColor)) {
          ThemeHelper.this.setColorFilter(imageSelected, mTintColor);
        }

        if (mCornerRadius > 0 && imageSelected instanceof GradientDrawable) {
          ((GradientDrawable) imageSelected).setCornerRadius(mCornerRadius);
        }

        if (imageSelected != null) {
          StateListDrawable stateList = new StateListDrawable();

          stateList.addState(new int[] {android.R.attr.state_pressed}, imageSelected);
          stateList.addState(new int[] {android.R.attr.state_selected}, imageSelected);
          // An empty state set matches every state, so this is the default and must be added last.
          stateList.addState(new int[] {}, image);

          image = stateList;
        }
      }

      return image;
    }

    /**
     * Lookup order: for a non-bundled theme, the event database's "theme" attachment is tried
     * first. Then, or at once for a bundled theme, the asset "theme/<path>" is tried, and after
     * that "<path>". Returns null when none opens. If there is no active event, database is null;
     * the swallowed failure then moves the lookup on to assets.
     */
    protected Drawable loadResource(final String path, @Nullable Integer reqWidth,
        @Nullable Integer reqHeight)
        throws Exception {
      String propertyValue = locateResource(path);

      Drawable resource = null;

      AssetManager assets = mApp.getResources().getAssets();

      PrireRoDatabase database = !eventTheme.isBundled() && mApp.getActiveEvent() != null ?
                                mApp.getActiveEvent().getEventDatabase() : null;

      String propertyValuePath = null;

      // Try the event database first
      InputStream fileStream = null;
      boolean fromAssets = false;

      if (!eventTheme.isBundled()) {
        for (String pathKey : new String[] {propertyValue}) {
          try {
            fileStream = database.getAttachment("theme", pathKey);
            propertyValuePath = pathKey;
            break;
          } catch (Exception ignored) {
          }
        }
      }

      // Only check bundled asset if file did not exist in database
      if (eventTheme.isBundled() || (propertyValuePath == null)) {
        for (String pathKey : new String[] {THEME_ASSETS_PREFIX, ""}) {
          try {
            fileStream = assets.open(pathKey + propertyValue);
            propertyValuePath = pathKey + propertyValue;
            fromAssets = true;
            break;
          } catch (Exception ignored) {
            // Keep looking
          }
        }
      }

      // Invalid image
      if (fileStream == null) {
        return null;
      }

      // The inset pattern is matched against the path as given, not the resolved one.
      Matcher pMatcher = mImageResizablePatches.matcher(path);

      BitmapFactory.Options options = new BitmapFactory.Options();

      // custom resizable patches
      if (pMatcher.matches()) {
        // Just read the header to test dimension
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        BitmapFactory.decodeStream(fileStream, null, options);

        fileStream.close();

        int height = options.outHeight;
        int width = options.outWidth;

        // Nine-patch insets are taken from the file name, e.g. "my_button_r1x2x3x4.png"

        int h1 = 0;
        int h2 = 0;
        int v1 = 0;
        int v2 = 0;

        if (pMatcher.group(1) != null) {
          h1 = Integer.parseInt(pMatcher.group(1));
        }

        if (pMatcher.group(2) != null) {
          h2 = Integer.parseInt(pMatcher.group(2));
        }

        if (pMatcher.group(3) != null) {
          v1 = Integer.parseInt(pMatcher.group(3));
        }

        if (pMatcher.group(4) != null) {
          v2 = Integer.parseInt(pMatcher.group(4));
        }

        // Don't use decodeFile(path) here, as could have been from database
        InputStream inputStream;
        if (fromAssets) {
          inputStream = assets.open(propertyValuePath);
        } else {
          inputStream = database.getAttachment("theme", propertyValuePath);
        }

        // Check if valid parsing occurred
        if ((h1 + h2 + v1 + v2) > 0) {
          // Resize according to captured params
          if ((v2 != 0) && (h2 != 0) && (h2 + v2 + 1) > width) {
            h2 = (width - 1) / 2;
            v2 = h2 + 1;
          } else {
            v2 = width - v2;
          }

          if ((h1 != 0) && (v1 != 0) && (h1 + v1 + 1) > height) {
            h1 = (height - 1) / 2;
            v1 = h1 + 1;
          } else {
            v1 = height - v1;
          }

          options.inJustDecodeBounds = false;

          // left, top, right, bottom
          Bitmap decodedImageFull = BitmapFactory.decodeStream(inputStream, new Rect(h2, h1, v2, v1), options);

          // With the example above, the factory receives left=10, top=20, right=35 and bottom=92.
          // The source path is used as the nine-patch's name.
          resource = mNinePatchFactory.createNinePathWithCapInsets(mApp.getResources(),
              decodedImageFull,
              h1,
              h2,
              v1,
              v2,
              propertyValuePath);

        } else {
          resource = new BitmapDrawable(mApp.getResources(),
              BitmapFactory.decodeStream(inputStream));
        }

        inputStream.close();

      } else {

        Rect rect = new Rect();

        Bitmap decoded = BitmapFactory.decodeStream(fileStream, rect, options);

        // Downscaling applies only when both a width and a height were requested. Otherwise the
        // decoded bitmap is used at full size.
        resource = new BitmapDrawable(mApp.getResources(),
            reqWidth != null && reqHeight != null ? reduceBitmapSize(decoded, reqWidth, reqHeight) : decoded);
      }

      fileStream.close();

      resource.setDither(true);

      return resource;
    }
  }

  /**
   * Uses the no-argument constructor, so it draws from the current event theme and keeps full
   * image size. A null result leaves the action bar untouched.
   */
  class ActionBarBackgroundImageLoader extends AssetImageLoader {
    protected ActionBar mActionBar;

    public ActionBarBackgroundImageLoader(ActionBar actionBar) {
      mActionBar = actionBar;
    }

    @Override
    protected void onSuccess(Drawable result) {

      if (result == null) {
        return;
      }

      try {
        if (mActionBar != null) {
          // define custom ActionBar background
          mActionBar.setBackgroundDrawable(result);

          // toggle the title to refresh the action bar
          mActionBar.setDisplayShowTitleEnabled(false);
          mActionBar.setDisplayShowTitleEnabled(true);
        }
      } catch (Exception e) {
        PrireRoLog.e(TAG, "At setting image for ActionBar: " + mActionBar, e);
      }
    }
  }

  class ActionBarHomeIconImageLoader extends AssetImageLoader {
    protected ActionBar mActionBar;
    protected String mPath;

    public ActionBarHomeIconImageLoader(ActionBar actionBar, String iconPath) {
      mActionBar = actionBar;
      mPath = iconPath;
    }

    @Override
    protected void onSuccess(Drawable result) {

      if (result == null) {
        return;
      }

      // The icon is stored by its path before it is shown, even if setting the logo later throws.
      mSpotmanDrawables.put(mPath, result);

      try {
        if (mActionBar != null) {
          // define home icon image
          mActionBar.setLogo(result);
        }
      } catch (Exception e) {
        PrireRoLog.e(TAG, "At setting home image for Actionbar: " + mActionBar, e);
      }
    }

    @Override
    protected void onError(Throwable ex) {
      PrireRoLog.e(TAG, "Unable to set actionbar icon", ex);
    }
  }

  class ActionBarMenuItemBackgroundImageLoader extends AssetImageLoader {
    protected MenuItem mMenuItem;

    public ActionBarMenuItemBackgroundImageLoader(MenuItem item) {
      mMenuItem = item;
    }

    @Override
    protected void onSuccess(Drawable result) {

      if (result == null) {
        return;
      }

      try {
        // define the icon
        if (mMenuItem != null) {
          mMenuItem.setIcon(result);
        }
      } catch (Exception e) {
        PrireRoLog.e(TAG, "At setting image for MenuItem: " + mMenuItem, e);
      }
    }
  }

  /**
   * A successful load also updates the shared static spotmanDrawable. A null result leaves both
   * the static field and the menu item unchanged.
   */
  class ActionBarSpotmanMenuItemBackgroundImageLoader extends AssetImageLoader {
    protected MenuItem mSpotman;

    public ActionBarSpotmanMenuItemBackgroundImageLoader(MenuItem item) {
      mSpotman = item;
    }

    @Override
    protected void onSuccess(Drawable result) {

      if (result == null) {
        return;
      }

      spotmanDrawable = result;

      try {
        // define the icon
        if (mSpotman != null) {
          mSpotman.setIcon(result);
        }
      } catch (Exception e) {
        PrireRoLog.e(TAG, "At setting image for MenuItem: " + mSpotman, e);
      }
    }
  }

  /**
   * The stroke is 1dp converted to pixels. An unparseable color leaves the drawable unchanged.
   */
  public void setBorderColor(GradientDrawable drawable, String color) {
    Integer parsedColor = parseColor(color);
    if (parsedColor != null) {
      drawable.setStroke((int) DeviceHelper.toDensity(1f), parsedColor);
    }
  }

  /**
   * borderWidth is in dp and is converted to pixels before the stroke is set.
   */
  public void setBorderColor(GradientDrawable drawable, String color, int borderWidth) {
    Integer parsedColor = parseColor(color);
    if (parsedColor != null) {
      drawable.setStroke((int) DeviceHelper.toDensity(borderWidth), parsedColor);
    }
  }

  public void setColor(GradientDrawable drawable, String color) {
    if (isNoColor(color)) {
      return;
    }

    Integer parsedColor = parseColor(color);
    if (parsedColor == null) {
      PrireRoLog.w(TAG, "main color for drawable was not set");
      return;
    }

    drawable.setColor(parsedColor);
  }

  /**
   * LightingColorFilter with BLACK as the multiplier zeroes each pixel's RGB and then adds the
   * parsed color. Every pixel takes that RGB while keeping its own alpha, which recolors the
   * nine-patch in one flat color.
   */
  public void setColor(NinePatchDrawable drawable, String color) {
    if (isNoColor(color)) {
      return;
    }

    Integer parsedColor = parseColor(color);
    if (parsedColor == null) {
      PrireRoLog.w(TAG, "main color for drawable was not set");
      return;
    }

    parsedColor = parseColor(color);

    drawable.setColorFilter(new LightingColorFilter(Color.BLACK, parsedColor));
  }

  /**
   * The pressed color covers both the pressed and selected states through one ColorStateList. If
   * the main color cannot be parsed, the drawable is left as is, even when a pressed color is
   * given.
   */
  public void setColor(GradientDrawable drawable, String mainColor, String pressedColor) {
    Integer parsedColor = parseColor(mainColor);
    Integer parsedPressedColor = parseColor(pressedColor);

    if (parsedColor == null) {
      return;
    }

    if (parsedPressedColor != null) {
      drawable.setColor(new ColorStateList(
              new int[][] {{android.R.attr.state_pressed}, {android.R.attr.state_selected}, StateSet.WILD_CARD},
              new int[] {parsedPressedColor, parsedPressedColor, parsedColor}));
    } else {
      drawable.setColor(parsedColor);
    }
  }

  /**
   * The old filter is cleared before the new one is applied. MULTIPLY scales each channel by the
   * tint, so white pixels take the exact tint color and black stays black. An unparseable color
   * leaves the drawable unchanged.
   */
  public void setColorFilter(Drawable drawable, String color) {
    Integer parsedColor = parseColor(color);

    if (parsedColor == null) {
      return;
    }

    drawable.setColorFilter(null);
    drawable.setColorFilter(parsedColor, PorterDuff.Mode.MULTIPLY);
    drawable.invalidateSelf();
  }

  public void setColorFilter(ImageButton view, String color) {
    if (view.getDrawable() != null) {
      setColorFilter(view.getDrawable(), color);
    }
  }

  /**
   * Applies the same font and style to each view. A null view in the list is skipped by the
   * single-view form.
   */
  public void setFont(@Nullable String font, int style, TextView... views) {
    if (views != null) {
      for (TextView view : views) {
        setFont(font, style, view);
      }
    }
  }

  // loads the font file from the theme attachments and caches it
  public void setFont(@Nullable String mainFont, int style, final TextView view) {
    // An empty font name resets the view to the default typeface while still applying style. A
    // cached typeface is applied at once. Otherwise the view is updated later, when the background
    // loader succeeds.
    if (view == null) {
      return;
    }

    if (Strings.isNullOrEmpty(mainFont)) {
      view.setTypeface(Typeface.DEFAULT, style);
      return;
    }

    if (mFonts.get(mainFont) != null) {
      view.setTypeface(mFonts.get(mainFont), style);
    } else {
      new AssetFontLoader(mainFont) {
        @Override
        protected void onSuccess(Typeface result) {
          view.setTypeface(result, style);
        }
      }.executeSerial();
    }
  }

  /**
   * One color is used for every state. An unparseable or missing color falls back to black.
   */
  public void setHintTextColor(String textColor, EditText textView) {
    try {
      int parsedColor = parseColor(textColor, Color.BLACK);

      ColorStateList colorStateList = new ColorStateList(new int[][] {
          new int[] {android.R.attr.state_pressed},
          new int[] {android.R.attr.state_selected},
          new int[] {}
      }, new int[] {parsedColor, parsedColor, parsedColor});
      textView.setHintTextColor(colorStateList);
    } catch (Exception e) {
      PrireRoLog.w(TAG, "Could not apply text color");
    }
  }

  /**
   * Nothing changes when the main color is empty. With a selected color, pressed and selected
   * states use it and all others use the main color. An unparseable value becomes black.
   */
  public void setTextColor(String textColor, String textColorSelected, TextView textView) {
    if (Strings.isNullOrEmpty(textColor)) {
      return;
    }

    int parsedColor = parseColor(textColor, Color.BLACK);

    if (!Strings.isNullOrEmpty(textColorSelected)) {
      int parsedColorSelected = parseColor(textColorSelected, Color.BLACK);

      ColorStateList colorStateList = new ColorStateList(new int[][] {
          new int[] {android.R.attr.state_pressed},
          new int[] {android.R.attr.state_selected},
          new int[] {}
      }, new int[] {parsedColorSelected, parsedColorSelected, parsedColor});
      textView.setTextColor(colorStateList);
    } else {
      textView.setTextColor(parsedColor);
    }
  }

  /**
   * Size is in density-independent units. Null and negative sizes leave the view unchanged, while
   * zero is applied.
   */
  public void setTextSize(Float size, TextView view) {
    if (size != null && size >= 0) {
      view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
  }

  // offset format: "{x-offset},{y-offset}"
  public void setTextShadow(String textShadow, String offset, TextView textView) {

    if (Strings.isNullOrEmpty(textShadow)) {
      return;
    }

    try {
      final Integer parsedShadow = parseColor(textShadow);

      if (parsedShadow == null) {
        return;
      }

      String[] parsedOffset = offset != null ? offset.split(",") : new String[] { "0", "0" };

      int x = (int) DeviceHelper.toDensity(Integer.parseInt(parsedOffset[0]));
      int y = (int) DeviceHelper.toDensity(Integer.parseInt(parsedOffset[1]));

      textView.setShadowLayer(1.5f, x, y, parsedShadow);
    } catch (Exception e) {
      PrireRoLog.w(TAG, "Unable to parse text shadow information");
    }
  }

  /**
   * Picks a power-of-two divisor while both halved dimensions still exceed the request. It then
   * keeps doubling while either side exceeds the GL texture limit, unless that limit is 0.
   * Example: 4000x3000 with a 1000x700 request gives 2, because 4000/4=1000 is not greater than
   * 1000. With a 2048 limit, 2000x1500 fits, so the result is the full bitmap scaled by 0.5.
   * Integer division is used in the comparisons.
   */
  public static Bitmap reduceBitmapSize(Bitmap image, int requestedWidth, int requestedHeight) {

    int width = image.getWidth();
    int height = image.getHeight();

    int inSampleSize = 1;
    while ((height / (inSampleSize * 2))  > requestedHeight
            && (width / (inSampleSize * 2)) > requestedWidth) {

      inSampleSize *= 2;
    }

    if (mGlMaxTextureSize > 0) {
      while (height / inSampleSize > mGlMaxTextureSize
              || width / inSampleSize > mGlMaxTextureSize) {
        inSampleSize *= 2;
      }
    }

      Matrix scaling = new Matrix();

     float ratio = (1f / inSampleSize);

      scaling.postScale(ratio, ratio);

      return Bitmap.createBitmap(image, 0, 0, width, height, scaling, false);
  }

  /**
   * Builds the serialized nine-patch chunk that the platform's NinePatch and NinePatchDrawable
   * constructors take with the bitmap. The 84 bytes are 4 header bytes, seven zero ints, four
   * division ints and nine segment colors. That is 4 + 28 + 16 + 36.
   */
  protected class NinePatchBitmapFactory {
    /**
     * Written once for each of the nine segments.
     */
    private static final int NO_COLOR = 0x00000001;

    public NinePatch createNinePatch(Resources res, Bitmap bitmap, int left, int top, int right, int bottom,
        String srcName) {
      ByteBuffer buffer = getByteBuffer(left, top, right, bottom);

      return new NinePatch(bitmap, buffer.array(), srcName);
    }

    public NinePatchDrawable createNinePathWithCapInsets(Resources res, Bitmap bitmap, int left, int top, int right,
        int bottom, String srcName) {
      ByteBuffer buffer = getByteBuffer(left, top, right, bottom);

      // Passes an empty Rect as the drawable's padding.
      return new NinePatchDrawable(res, bitmap, buffer.array(), new Rect(), srcName);
    }

    protected ByteBuffer getByteBuffer(int left, int top, int right, int bottom) {
      // Uses the device's native byte order for the ints in the chunk.
      ByteBuffer buffer = ByteBuffer.allocate(84)
          .order(ByteOrder.nativeOrder());

      buffer.put((byte) 0x01); // was translated
      buffer.put((byte) 0x02); // x-axis divisions
      buffer.put((byte) 0x02); // y-axis divisions
      buffer.put((byte) 0x09); // color segments

      buffer.putInt(0); // int32_t[2] -- padding
      buffer.putInt(0);
      buffer.putInt(0); // int32_t[5] -- padding
      buffer.putInt(0);
      buffer.putInt(0);
      buffer.putInt(0);
      buffer.putInt(0);

      buffer.putInt(top); // Y-axis divisions...

      buffer.putInt(bottom);

      buffer.putInt(left); // X-axis divisions...
      buffer.putInt(right);

      buffer.putInt(NO_COLOR); // 9 colors = 9 segments
      buffer.putInt(NO_COLOR);
      buffer.putInt(NO_COLOR);
      buffer.putInt(NO_COLOR);
      buffer.putInt(NO_COLOR);
      buffer.putInt(NO_COLOR);
      buffer.putInt(NO_COLOR);
      buffer.putInt(NO_COLOR);
      buffer.putInt(NO_COLOR);

      return buffer;
    }
  }

  /**
   * Protected so that instances come from getInstance or subclasses.
   */
  protected ThemeHelper() {
  }

  /**
   * An unparseable or missing color makes the background transparent. A null view is ignored.
   */
  public void setBackgroundColor(String primaryColor, View view) {
    int parsedColor = parseColor(primaryColor, Color.TRANSPARENT);

    if (view != null) {
      view.setBackgroundColor(parsedColor);
    }
  }

  /**
   * With a secondary color, the view gets a ripple with the secondary color as the ripple and the
   * primary color as the content. An unparseable secondary color becomes transparent. Without a
   * secondary color, it falls back to a plain background color.
   */
  public void setBackgroundColor(String primaryColor, String secondaryColor, View ripplable) {
    int parsedPrimaryColor = parseColor(primaryColor, Color.TRANSPARENT);

    if (!isNoColor(secondaryColor)) {
      int parsedColor = parseColor(secondaryColor, Color.TRANSPARENT);

      Drawable drawable = getPressedColorRippleDrawable(parsedPrimaryColor, parsedColor);

      ripplable.setBackground(drawable);
    } else {
      setBackgroundColor(primaryColor, ripplable);
    }
  }

  public static Drawable getPressedColorRippleDrawable(int normalColor, int pressedColor) {
    return new RippleDrawable(getPressedColorSelector(normalColor, pressedColor), getColorDrawableFromColor(normalColor),
            null);
  }

  /**
   * The list has one entry that matches every state, so the ripple shows pressedColor whatever the
   * state.
   */
  public static ColorStateList getPressedColorSelector(int normalColor, int pressedColor) {
    return new ColorStateList(
            new int[][]{
                    new int[]{}
            },
            new int[]{
                    pressedColor
            }
    );
  }

  public static ColorDrawable getColorDrawableFromColor(int color) {
    return new ColorDrawable(color);
  }

  /**
   * If the container theme has not loaded yet, the null theme makes the call use the current event
   * theme.
   */
  public void setBackgroundImageFromAsset(
          String path,
          View view) {

    setBackgroundImage(path, null, view, mContainerTheme);
  }

  public void setBackgroundImage(
          String path,
          View view) {

    setBackgroundImage(path, null, view, mEventTheme);
  }

  public void setBackgroundImage(
          String path,
          View view,
          Runnable callback) {

    setBackgroundImage(path, null, view, mEventTheme, callback);
  }

  public void setBackgroundImage(String path, View view, EventTheme eventTheme) {
    setBackgroundImage(path, null, view, eventTheme);
  }

  public void setBackgroundImage(
          String path,
          String pathSelected,
          View view) {
    setBackgroundImage(path, pathSelected, view, mEventTheme);
  }

  public void setBackgroundImage(
          String path,
          String pathSelected,
          View view,
          EventTheme eventTheme) {
    setBackgroundImage(path, pathSelected, view, eventTheme, null);
  }

  /**
   * A null path or view makes this a no-op. The texture limit is computed once, on the calling
   * thread, before the loader starts, because reduceBitmapSize reads it in the background.
   */
  public void setBackgroundImage(
          String path,
          String pathSelected,
          View view,
          EventTheme eventTheme,
          Runnable callback) {

    if (path == null) {
      return;
    }

    if (view == null) {
      return;
    }

    // fall back to the current event theme
    if (eventTheme == null) {
      eventTheme = mEventTheme;
    }

    if (mGlMaxTextureSize == null) {
      mGlMaxTextureSize = calculateGlMaxTextureSize();
    }

    new ViewBackgroundImageLoader(view, eventTheme, callback)
            .setBackgroundPath(path, pathSelected)
            .execute();
  }

  /**
   * Loads an image sized to the target view and applies it on success: an ImageView that is not an
   * ImageButton gets it as its image, and any other view as its background. An optional callback
   * runs after the image is applied.
   */
  class ViewBackgroundImageLoader extends AssetImageLoader {
    protected View mView;
    protected Runnable mCallback;
    protected int mSelectedRotation;

    public ViewBackgroundImageLoader(View view, EventTheme eventTheme, Runnable callback) {
      super(view.getWidth(), view.getHeight(), eventTheme);

      // A view that has not been laid out reports width 0, so the full display size is used as the
      // requested size.
      if (view.getWidth() == 0) {
        Display display = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        mReqWidth = point.x;
        mReqHeight = point.y;
      }

      mView = view;

      mCallback = callback;
    }

    public ViewBackgroundImageLoader setSelectedRotation(int rotate) {
      mSelectedRotation = rotate;
      return this;
    }

    @Override
    protected void onSuccess(Drawable result) {

      if (result == null) {
        return;
      }

      if (mView == null) {
        return;
      }

      try {
        // prevent padding from being reset
        Rect padding =
                new Rect(mView.getPaddingLeft(), mView.getPaddingTop(), mView.getPaddingRight(), mView.getPaddingBottom());

        // correct repeat logic
        if (result instanceof BitmapDrawable &&
                mBackgroundPath.endsWith("tiled")) {
          ((BitmapDrawable) result).setTileModeXY(
                  Shader.TileMode.REPEAT,
                  Shader.TileMode.REPEAT);
        }

        if (mView instanceof ImageView && !(mView instanceof ImageButton)) {
          // A value under the R.id.animate_image tag is read as a duration in milliseconds for
          // fading the image in from transparent. Without it, the image is shown at once.
          Integer animateDuration = CouchTyper.toInt(mView.getTag(R.id.animate_image));

          if (animateDuration != null) {
            // animate image init and show
            TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                new ColorDrawable(Color.TRANSPARENT), result });

            ((ImageView) mView).setImageDrawable(transition);
            transition.startTransition(animateDuration);
          } else {
            // just show
            ((ImageView) mView).setImageDrawable(result);
          }
        } else {
          setBackground(result, mView);
        }

        mView.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        // run view update callback
        if (mCallback != null) {
          // Runs only after the image and padding are applied. An exception thrown by the callback
          // is caught and logged along with setup failures.
          mCallback.run();
        }
      } catch (Exception e) {
        PrireRoLog.e(TAG, "At setting image for view: " + mView, e);
      }
    }
  }

  /**
   * GL_MAX_TEXTURE_SIZE can only be read with a current GL context. This creates a temporary 64x64
   * pbuffer surface with a GLES 1 context, queries the value and then releases the surface,
   * context and display. Any exception or linkage error returns 0, which turns off the texture cap
   * in reduceBitmapSize.
   */
  private Integer calculateGlMaxTextureSize() {
    try {
      EGL10 egl = (EGL10) EGLContext.getEGL();
      EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

      int[] vers = new int[2];
      egl.eglInitialize(dpy, vers);

      int[] configAttr = {
      EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
      EGL10.EGL_LEVEL, 0,
      EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
      EGL10.EGL_NONE
      };

      EGLConfig[] configs = new EGLConfig[1];
      int[] numConfig = new int[1];

      egl.eglChooseConfig(dpy, configAttr, configs, 1, numConfig);
      EGLConfig config = configs[0];
      int[] surfAttr = {
      EGL10.EGL_WIDTH, 64,
      EGL10.EGL_HEIGHT, 64,
      EGL10.EGL_NONE
      };

      EGLSurface surf = egl.eglCreatePbufferSurface(dpy, config, surfAttr);

      int[] ctxAttrib = {
      EGL14.EGL_CONTEXT_CLIENT_VERSION, 1,
      EGL10.EGL_NONE
      };

      EGLContext ctx = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, ctxAttrib);
      egl.eglMakeCurrent(dpy, surf, surf, ctx);

      int[] maxSize = new int[1];

      GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

      egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      egl.eglDestroySurface(dpy, surf);
      egl.eglDestroyContext(dpy, ctx);
      egl.eglTerminate(dpy);

      return maxSize[0];
    } catch (Exception | LinkageError ex) {
      return 0;
    }
  }
}
