package com.melvonix.sps.contractor.android.feature.memberprofile.detail;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.R;

public class MemberProfileDetailFragmentDirections {
  private MemberProfileDetailFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMemberProfileDetailFragmentToMemberProfileEditFragment() {
    return new ActionOnlyNavDirections(R.id.action_memberProfileDetailFragment_to_memberProfileEditFragment);
  }

  @NonNull
  public static NavDirections actionMemberProfileDetailFragmentToMemberProfileSettingsMenuFragment() {
    return new ActionOnlyNavDirections(R.id.action_memberProfileDetailFragment_to_memberProfileSettingsMenuFragment);
  }
}
