package com.prirero.android.appscripts.core.context.ui;

import androidx.annotation.Nullable;

import com.prirero.android.appscripts.core.context.JsAwareObject;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.utils.ObjectMapperFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AsNav extends JsAwareObject {
  private static final long serialVersionUID = -2669365869832175127L;
  private WeakReference<NavFragment> navFragmentReference;
  private Map navDocMap;

  public void initialize(NavFragment navFragment) {
    // weak reference so this object does not keep the fragment alive
    navFragmentReference = new WeakReference<>(navFragment);
  }

  @Nullable
  private NavFragment getNavFragment() {
    // initialize must run first. Before that the reference itself is null and this throws.
    return navFragmentReference.get();
  }

  public boolean getIsVisible() {
    final NavFragment navFragment = getNavFragment();
    return navFragment != null && navFragment.isVisible();
  }

  /**
   * Converts the nav-doc to a map once and caches it.
   * @return map data of nav-doc
   */
  public Map getNavDoc() {
    // A missing fragment leaves the cache null, so the next call tries again. Once converted,
    // later nav doc changes are not seen.
    if (navDocMap == null) {
      final NavFragment navFragment = getNavFragment();

      if (navFragment != null) {
        navDocMap = ObjectMapperFactory.getObjectMapper().convertValue(navFragment.getNavDoc(), Map.class);
      } else {
        navDocMap = null;
      }
    }

    return navDocMap;
  }
}
