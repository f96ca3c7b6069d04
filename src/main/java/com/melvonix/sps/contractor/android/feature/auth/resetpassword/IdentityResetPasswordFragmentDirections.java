package com.melvonix.sps.contractor.android.feature.auth.resetpassword;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.NavAuthenticationDirections;
import com.melvonix.sps.contractor.android.R;

public class IdentityResetPasswordFragmentDirections {
  private IdentityResetPasswordFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionIdentityResetPasswordFragmentToAuthLoginFragment() {
    return new ActionOnlyNavDirections(R.id.action_identityResetPasswordFragment_to_authLoginFragment);
  }

  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
