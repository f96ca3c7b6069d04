/*
 * Builds the navigation actions that lead from the member profile settings menu to the change
 * email and update password screens. Each factory wraps a fixed action id in an
 * ActionOnlyNavDirections, so neither destination receives arguments.
 */
package com.melvonix.sps.contractor.android.feature.memberprofile.menu;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.R;

public class MemberProfileSettingsMenuFragmentDirections {
  /**
   * Private, so directions come only from the static factories.
   */
  private MemberProfileSettingsMenuFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMemberProfileSettingsMenuFragmentToChangeEmailFragment() {
    return new ActionOnlyNavDirections(R.id.action_memberProfileSettingsMenuFragment_to_changeEmailFragment);
  }

  @NonNull
  public static NavDirections actionMemberProfileSettingsMenuFragmentToIdentityUpdatePasswordFragment() {
    return new ActionOnlyNavDirections(R.id.action_memberProfileSettingsMenuFragment_to_identityUpdatePasswordFragment);
  }
}
