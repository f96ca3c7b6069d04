/*
 * Gives the actions out of the main screen as NavDirections that hold only an action id, with no
 * arguments.
 */
package com.melvonix.sps.contractor.android;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class MainFragmentDirections {
  private MainFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMainFragmentToAuthMenuFragment() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_authMenuFragment);
  }

  @NonNull
  public static NavDirections actionMainFragmentToStartFragment() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_startFragment);
  }

  /**
   * Delegates so this class and NavAuthenticationDirections give the same global start action.
   */
  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
