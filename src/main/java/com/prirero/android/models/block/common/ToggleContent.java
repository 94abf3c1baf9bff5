/*
 * Holds the JSON-bound fields of a toggle block: the control type string, the subtitle, and the
 * selected and enabled flags. Jackson fills them from "type", "subtitle", "selected" and
 * "enabled", and the two flags stay false when their keys are absent.
 */
package com.prirero.android.models.block.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.prirero.android.models.block.BlockContent;

public class ToggleContent extends BlockContent {

  private static final long serialVersionUID = -5885648072901819039L;
  @JsonProperty("type")
  private String type;

  @JsonProperty("subtitle")
  private String subtitle;

  @JsonProperty("selected")
  private boolean isSelected;

  @JsonProperty("enabled")
  private boolean isEnabled;

  public String getType() {
    return type;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public boolean isSelected() {
    return isSelected;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    final ToggleContent that = (ToggleContent) o;

    // The boolean fields are autoboxed for Objects.equal, which compares them by value. Together
    // with the superclass check, every field takes part in equality.
    return Objects.equal(type, that.getType()) &&
        Objects.equal(subtitle, that.getSubtitle()) &&
        Objects.equal(isSelected, that.isSelected()) &&
        Objects.equal(isEnabled, that.isEnabled());
  }

  @Override
  public int hashCode() {
    // The same four fields plus the superclass hash, so objects that pass equals hash alike.
    return Objects.hashCode(super.hashCode(), type, subtitle, isSelected, isEnabled);
  }
}
