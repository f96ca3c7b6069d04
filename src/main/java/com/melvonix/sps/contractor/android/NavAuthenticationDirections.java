/*
 * Defines the argument-less global action to the start screen, which the per-screen Directions
 * classes return from their own actionGlobalStartFragment.
 */
package com.melvonix.sps.contractor.android;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class NavAuthenticationDirections {
  private NavAuthenticationDirections() {
  }

  @NonNull
  public static NavDirections actionGlobalStartFragment() {
    return new ActionOnlyNavDirections(R.id.action_global_startFragment);
  }
}
