/*
 * Provides the navigation directions for the designation list screen; its one action, the global
 * return to the start destination, comes from the shared authentication directions.
 */
package com.melvonix.sps.contractor.android.feature.spsdesignation.list;

import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.NavAuthenticationDirections;

public class SpsDesignationListFragmentDirections {
  private SpsDesignationListFragmentDirections() {
  }

  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
