/*
 * Carries the subtitle of a list header block, which Jackson reads from the "subtitle" key
 * straight into the field. The subtitle takes part in equality and hashing alongside the
 * BlockContent state.
 */
package com.prirero.android.models.block.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.prirero.android.models.block.BlockContent;

public class ListHeaderContent extends BlockContent {

  private static final long serialVersionUID = -6936443535893175633L;

  @JsonProperty("subtitle")
  private String subtitle;

  public String getSubtitle() {
    return subtitle;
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
    final ListHeaderContent that = (ListHeaderContent) o;

    return Objects.equal(subtitle, that.subtitle);
  }

  @Override
  public int hashCode() {
    // The superclass hash is folded in because equal objects must also pass super.equals, so they
    // need equal hashes.
    return Objects.hashCode(super.hashCode(), subtitle);
  }
}
