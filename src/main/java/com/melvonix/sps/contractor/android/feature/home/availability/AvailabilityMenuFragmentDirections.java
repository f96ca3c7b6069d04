package com.melvonix.sps.contractor.android.feature.home.availability;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.R;

public class AvailabilityMenuFragmentDirections {
  private AvailabilityMenuFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionAvailabilityMenuFragmentToSpsVitaMenuFragment() {
    return new ActionOnlyNavDirections(R.id.action_availabilityMenuFragment_to_spsVitaMenuFragment);
  }
}
