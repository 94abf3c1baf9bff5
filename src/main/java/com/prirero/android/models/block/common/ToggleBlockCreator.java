/*
 * Builds and themes a toggle block that shows either a switch or a checkbox. setupBlockView picks
 * the control from the content's type string and lays out the title and subtitle around it. It
 * then sets the checked and enabled state and attaches the toggle action script to check changes.
 * themeBlockView then colors the chosen control using the ColorStateLists built by getTint and
 * getTrackTint. The holder's getInputValue reports the checked state of whichever control is
 * visible.
 */
package com.prirero.android.models.block.common;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.activities.AsDebuggableActivity;
import com.prirero.android.appscripts.core.AsAbstractCallback;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.NewBlockCreator;

import java.io.IOException;

public class ToggleBlockCreator extends NewBlockCreator<ToggleContent, ToggleBlockCreator.ToggleViewHolder> {

  //theme directives
  private static final String THEME_TOGGLE_ON = "color_toggle_on";
  private static final String THEME_TOGGLE_OFF = "color_toggle_off";
  private static final String THEME_TRACK_ON = "color_track_on";
  private static final String THEME_TRACK_OFF = "color_track_off";
  private static final String THEME_LABEL_COLOR = "color_label";
  private static final String THEME_TEXT_SIZE = "text_size";

  ToggleBlockCreator() {
  }

  @Override
  public ToggleBlockCreator setupBlockView() {
    super.setupBlockView();

    // fromValue returns null for an unrecognised or missing type string, and a switch on null
    // throws NullPointerException before the default branch is reached.
    final ToggleBlockCreator.Type type = ToggleBlockCreator.Type.fromValue(getBlockContent().getType());

    CompoundButton button;
    switch (type) {
      case SWITCH:
        // Hiding the unused control matters: getInputValue decides which control to read from the
        // checkbox's visibility.
        viewHolder.mSwitch.setVisibility(View.VISIBLE);
        viewHolder.mCheckbox.setVisibility(View.GONE);
        button = viewHolder.mSwitch;
        break;
      case CHECKBOX:
        viewHolder.mCheckbox.setVisibility(View.VISIBLE);
        viewHolder.mSwitch.setVisibility(View.GONE);
        button = viewHolder.mCheckbox;
        break;
      default:
        throw new RuntimeException("Toggle Block unsupported type (" + getBlockContent().getType() + ")");
    }

    final RelativeLayout.LayoutParams titleViewLayoutParams = (RelativeLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
    final RelativeLayout.LayoutParams subtitleLayoutParams = (RelativeLayout.LayoutParams) viewHolder.subtitle.getLayoutParams();

    // With a title, the title sits left of the control and the subtitle goes below the title.
    // Without one, the subtitle is vertically centred on its own.
    if (!TextUtils.isEmpty(getBlockContent().getTitleText())) {
      viewHolder.titleView.setVisibility(View.VISIBLE);
      viewHolder.titleView.setText(getBlockContent().getTitleText());
      titleViewLayoutParams.addRule(RelativeLayout.LEFT_OF, button.getId());
      subtitleLayoutParams.addRule(RelativeLayout.BELOW, viewHolder.titleView.getId());
    } else {
      viewHolder.titleView.setVisibility(View.GONE);
      subtitleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }
    // A subtitle sits left of the control and pins the title to the top. With no subtitle the
    // title is centred vertically, so a title-only block shows one centred line left of the
    // control.
    if (!TextUtils.isEmpty(getBlockContent().getSubtitle())) {
      viewHolder.subtitle.setVisibility(View.VISIBLE);
      viewHolder.subtitle.setText(getBlockContent().getSubtitle());
      subtitleLayoutParams.addRule(RelativeLayout.LEFT_OF, button.getId());
      titleViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    } else {
      viewHolder.subtitle.setVisibility(View.GONE);
      titleViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    viewHolder.titleView.setLayoutParams(titleViewLayoutParams);
    viewHolder.subtitle.setLayoutParams(subtitleLayoutParams);

    // A disabled toggle always shows as unchecked. For example, selected true with enabled false
    // gives false here.
    button.setChecked(getBlockContent().isSelected() && getBlockContent().isEnabled());

    button.setEnabled(getBlockContent().isEnabled());

    // Only enabled toggles get a listener, and only when a toggle action is configured. For
    // disabled toggles, any click listener on the content view is cleared instead.
    if (getBlockContent().isEnabled()) {
      final AppScriptInfo toggleActionInfo = getActions().getToggle();
      if (toggleActionInfo != null) {
        // The listener is attached after setChecked above, so the initial state does not run the
        // script. It fires on every later change in either direction. It does not pass isChecked
        // on; the script gets only the configured params.
        button.setOnCheckedChangeListener((buttonView, isChecked) -> {
          try {
            // The script source is read again on each change. An IOException is printed and
            // otherwise ignored, and the control keeps its new state.
            final String jsScriptSource =
                AppScripts.INSTANCE.getJsSourceCode(toggleActionInfo.getJsPath());

            AsExecutor.getInstance().runScript(jsScriptSource, toggleActionInfo.getParams(), toggleActionInfo.getJsPath(), new AsAbstractCallback() {
              @Override
              public void onResult(final String actionResponseString) {
                // The result is only logged, and only in debug mode; nothing on the block is
                // updated from it.
                if (AsDebuggableActivity.sDebug) {
                  Log.d(TAG, "Script finished with result " + actionResponseString);
                }
              }

              @Override
              public void onError(final String actionResponseString) {
                super.onError(actionResponseString);
              }
            });
          } catch (IOException e) {
            e.printStackTrace();
          }
        });
      }
    } else {
      viewHolder.blockContentView.setOnClickListener(null);
    }

    return this;
  }

  @Override
  public ToggleBlockCreator themeBlockView() {
    final JsonNode blockThemeNode = getBlockDirectives();

    Themer.themeBackgroundView(viewHolder.blockContentView, blockThemeNode);

    // The label color may contain Mustache templates, which are expanded against rv before the
    // color is parsed.
    if (blockThemeNode.has(THEME_LABEL_COLOR)) {
      viewHolder.mSwitch.setTextColor(themeHelper.parseColor(
          MustacheHelper.execute(blockThemeNode.path(THEME_LABEL_COLOR).asText(), rv)));
    }

    if (blockThemeNode.has(THEME_TEXT_SIZE)) {
      // setTextSize(float) treats the number as scaled pixels, so a value of 14 means 14sp.
      viewHolder.mSwitch.setTextSize(blockThemeNode.path(THEME_TEXT_SIZE).asInt());
    }

    final Type type = ToggleBlockCreator.Type.fromValue(getBlockContent().getType());
    switch (type) {
      case SWITCH:
        viewHolder.mSwitch.setThumbTintList(
            getTint(blockThemeNode, type));
        viewHolder.mSwitch.setTrackTintList(
            getTrackTint(blockThemeNode));
        Themer.themeTextView("title", viewHolder.mSwitch, blockThemeNode);
        break;
      case CHECKBOX:
        viewHolder.mCheckbox.setSupportButtonTintList(
            getTint(blockThemeNode, type));
        Themer.themeTextView("title", viewHolder.mCheckbox, blockThemeNode);
        break;
      default:
        break;
    }
    Themer.themeTextView("subtitle", viewHolder.subtitle, blockThemeNode);

    return this;
  }

  @NonNull
  private ColorStateList getTint(final JsonNode blockThemeNode, Type type) {
    // defaultColor is the unchecked color used when no THEME_TOGGLE_OFF key exists. For a switch
    // it is a near-white; for a checkbox it is black at alpha 138 of 255, about 54% opacity.
    int defaultColor = 0;
    switch (type) {
      case SWITCH:
        defaultColor = Color.parseColor("#FAFAFA");
        break;
      case CHECKBOX:
        defaultColor = ColorUtils.setAlphaComponent(Color.BLACK, 138);
        break;
    }
    // Color.parseColor throws IllegalArgumentException for a value it cannot parse, so a bad theme
    // value stops theming instead of falling back. Unlike the label color, these values get no
    // Mustache expansion.
    int primaryColor = blockThemeNode.has(THEME_TOGGLE_ON) ? Color.parseColor(
        blockThemeNode.path(THEME_TOGGLE_ON).asText()) : Themer.getColorPrimary();
    int activeColor = blockThemeNode.has(THEME_TOGGLE_OFF) ? Color.parseColor(
        blockThemeNode.path(THEME_TOGGLE_OFF).asText()) : defaultColor;

    // ColorStateList uses the first entry whose states match. A negated attribute means that state
    // must be absent, so index 0 applies when unchecked and index 1 when checked.
    final int[][] states = new int[][]{
        new int[]{-android.R.attr.state_checked}, // unchecked
        new int[]{android.R.attr.state_checked}  // checked
    };

    // activeColor (from THEME_TOGGLE_OFF or the default) pairs with the unchecked state, and
    // primaryColor pairs with the checked state.
    return new ColorStateList(states,
        new int[]{
            activeColor,
            primaryColor
        });
  }

  private ColorStateList getTrackTint(final JsonNode blockThemeNode) {
    // With no track-on key, the track uses the primary color at alpha 0x80 (128 of 255, half
    // opacity). With no track-off key, it uses black at alpha 0x38 (56 of 255, about 22%).
    final int primaryColorOn = blockThemeNode.has(THEME_TRACK_ON)
        ? Color.parseColor(blockThemeNode.path(THEME_TRACK_ON).asText())
        : ColorUtils.setAlphaComponent(Themer.getColorPrimary(), 0x80);

    int primaryColorOff = blockThemeNode.has(THEME_TRACK_OFF)
        ? Color.parseColor(blockThemeNode.path(THEME_TRACK_OFF).asText())
        : ColorUtils.setAlphaComponent(Color.parseColor("#000000"), 0x38);

    // The same unchecked-then-checked order as getTint, so the off color is listed first.
    final int[][] states = new int[][] {
        new int[] { -android.R.attr.state_checked },
        new int[] {  android.R.attr.state_checked }
    };

    return new ColorStateList(states,
        new int[] {
            primaryColorOff,
            primaryColorOn
        }
    );
  }

  /**
   * Maps the content's type strings to controls. Matching is exact and case-sensitive, so "Switch"
   * yields null.
   */
  enum Type {
    CHECKBOX("checkbox"), SWITCH("switch");

    private String value;

    Type(String value) {
      this.value = value;
    }

    public static ToggleBlockCreator.Type fromValue(String value) {
      for (ToggleBlockCreator.Type type : Type.values()) {
        // equals on the constant's value returns false for a null argument, so a missing type also
        // falls through to null.
        if (type.value.equals(value)) {
          return type;
        }
      }
      return null;
    }
  }

  public static class ToggleViewHolder extends BlockCreator.BlockViewHolder {

    private final SwitchCompat mSwitch;
    private final AppCompatCheckBox mCheckbox;
    private final TextView subtitle;

    /**
     * The casts assume the inflated layout has these ids with these widget types. The title view
     * is found by the base class through getBlockTitleId.
     */
    public ToggleViewHolder(final ViewGroup itemView) {
      super(itemView);
      mSwitch = (SwitchCompat) itemView.findViewById(R.id.toggleSwitch);
      mCheckbox = (AppCompatCheckBox) itemView.findViewById(R.id.toggleCheckbox);
      subtitle = (TextView) itemView.findViewById(R.id.toggleSubtitle);
    }

    @Override
    protected int getBlockTitleId() {
      return R.id.toggleTitle;
    }

    @Override
    public Object getInputValue() {
      // Returns a Boolean: the checkbox state when the checkbox is visible, otherwise the switch
      // state.
      return mCheckbox.getVisibility() == View.VISIBLE ? mCheckbox.isChecked() : mSwitch.isChecked();
    }
  }
}
