/*
 * Gives the menu screen's argument-less actions to the login and register screens, each a new
 * ActionOnlyNavDirections holding just an action id.
 */
package com.melvonix.sps.contractor.android.feature.auth.menu;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.NavAuthenticationDirections;
import com.melvonix.sps.contractor.android.R;

public class AuthMenuFragmentDirections {
  private AuthMenuFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionAuthMenuFragmentToAuthLoginFragment() {
    return new ActionOnlyNavDirections(R.id.action_authMenuFragment_to_authLoginFragment);
  }

  @NonNull
  public static NavDirections actionAuthMenuFragmentToAuthRegisterFragment() {
    return new ActionOnlyNavDirections(R.id.action_authMenuFragment_to_authRegisterFragment);
  }

  /**
   * Returns the shared global start action from NavAuthenticationDirections rather than an id of
   * its own.
   */
  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
