package com.melvonix.sps.contractor.android.feature.auth.verify;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.NavAuthenticationDirections;
import com.melvonix.sps.contractor.android.R;

public class IdentityVerificationFragmentDirections {
  private IdentityVerificationFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionIdentityVerificationFragmentToStartFragment() {
    return new ActionOnlyNavDirections(R.id.action_identityVerificationFragment_to_startFragment);
  }

  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }
}
