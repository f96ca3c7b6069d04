/*
 * Builds the navigation actions that leave the profile setup screen. The designation list and
 * experience level list actions carry no arguments and use ActionOnlyNavDirections. The country
 * list action is its own NavDirections class holding a required non-null title in a HashMap, which
 * getArguments copies into a fresh Bundle on each call. The global start action is taken from
 * NavAuthenticationDirections rather than defined here.
 */
package com.melvonix.sps.contractor.android.feature.profile.setup;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.NavAuthenticationDirections;
import com.melvonix.sps.contractor.android.R;

import java.util.HashMap;

public class ProfileSetupFragmentDirections {
  private ProfileSetupFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionProfileSetupFragmentToSpsDesignationListFragment() {
    return new ActionOnlyNavDirections(R.id.action_profileSetupFragment_to_spsDesignationListFragment);
  }

  @NonNull
  public static ActionProfileSetupFragmentToSpsCountryListFragment actionProfileSetupFragmentToSpsCountryListFragment(
      String title) {
    // The constructor rejects a null title, so a null throws IllegalArgumentException here rather
    // than at navigation time.
    return new ActionProfileSetupFragmentToSpsCountryListFragment(title);
  }

  @NonNull
  public static NavDirections actionProfileSetupFragmentToSpsExperienceLevelListFragment() {
    return new ActionOnlyNavDirections(R.id.action_profileSetupFragment_to_spsExperienceLevelListFragment);
  }

  public static NavDirections actionGlobalStartFragment() {
    // Returns the same directions as the authentication graph's global action, so this screen
    // reaches the start destination through that shared action.
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }

  public static class ActionProfileSetupFragmentToSpsCountryListFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * Both the constructor and setTitle reject null and nothing removes the key, so the map always
     * holds a non-null title.
     */
    private ActionProfileSetupFragmentToSpsCountryListFragment(String title) {
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("title", title);
    }

    @NonNull
    public ActionProfileSetupFragmentToSpsCountryListFragment setTitle(String title) {
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("title", title);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_profileSetupFragment_to_spsCountryListFragment;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // For instances from this class the key is always present, so the Bundle always carries
      // title.
      if (arguments.containsKey("title")) {
        String title = (String) arguments.get("title");
        __result.putString("title", title);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public String getTitle() {
      return (String) arguments.get("title");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionProfileSetupFragmentToSpsCountryListFragment that = (ActionProfileSetupFragmentToSpsCountryListFragment) object;
      if (arguments.containsKey("title") != that.arguments.containsKey("title")) {
        return false;
      }
      if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null) {
        return false;
      }
      // The action id is a constant for this class, so in practice the title decides equality.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
      // For example, for title "T" the result is 31 * (31 + 84) + actionId, which is 3565 plus the
      // action id.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Shows the action id and the title, read through getActionId and getTitle.
      return "ActionProfileSetupFragmentToSpsCountryListFragment(actionId=" + getActionId() + "){"
          + "title=" + getTitle()
          + "}";
    }
  }
}
