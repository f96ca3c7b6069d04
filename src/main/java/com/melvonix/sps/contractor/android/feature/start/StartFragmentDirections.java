/*
 * Builds the navigation directions that leave the start screen: to the auth menu with no
 * arguments, to the main screen with a pending-offers flag, or to profile setup with a profile id.
 * Each argument-carrying action keeps its values in a map keyed by argument name, and getArguments
 * copies them into a fresh Bundle for the navigation call. The static factories are the only way
 * to create these objects, because the constructors are private. Fluent setters can change a value
 * after creation.
 */
package com.melvonix.sps.contractor.android.feature.start;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.NavAuthenticationDirections;
import com.melvonix.sps.contractor.android.R;

import java.util.HashMap;

public class StartFragmentDirections {
  private StartFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionStartFragmentToAuthMenuFragment() {
    // ActionOnlyNavDirections carries only the action id, so this destination receives an empty
    // argument bundle.
    return new ActionOnlyNavDirections(R.id.action_startFragment_to_authMenuFragment);
  }

  @NonNull
  public static ActionStartFragmentToMainFragment actionStartFragmentToMainFragment(
      boolean hasPendingOffers) {
    return new ActionStartFragmentToMainFragment(hasPendingOffers);
  }

  @NonNull
  public static ActionStartFragmentToProfileSetupFragment actionStartFragmentToProfileSetupFragment(
      String profileId) {
    return new ActionStartFragmentToProfileSetupFragment(profileId);
  }

  /**
   * Delegates to the shared authentication directions, so every screen that offers this action
   * resolves it to the same action id.
   */
  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }

  public static class ActionStartFragmentToMainFragment implements NavDirections {
    /**
     * The raw map holds boxed argument values under their name strings. The constructor always
     * stores the key, so later reads always find it.
     */
    private final HashMap arguments = new HashMap();

    private ActionStartFragmentToMainFragment(boolean hasPendingOffers) {
      this.arguments.put("hasPendingOffers", hasPendingOffers);
    }

    @NonNull
    public ActionStartFragmentToMainFragment setHasPendingOffers(boolean hasPendingOffers) {
      this.arguments.put("hasPendingOffers", hasPendingOffers);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_startFragment_to_mainFragment;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      // A new Bundle is built on every call, so changing the returned bundle does not affect this
      // object. The key string must match the one used in the constructor and setter.
      Bundle __result = new Bundle();
      if (arguments.containsKey("hasPendingOffers")) {
        boolean hasPendingOffers = (boolean) arguments.get("hasPendingOffers");
        __result.putBoolean("hasPendingOffers", hasPendingOffers);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public boolean getHasPendingOffers() {
      // The stored value is unboxed here; the constructor guarantees that the key holds a Boolean.
      return (boolean) arguments.get("hasPendingOffers");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionStartFragmentToMainFragment that = (ActionStartFragmentToMainFragment) object;
      // Two instances are equal only when both have the key or both lack it, their values match,
      // and their action ids match.
      if (arguments.containsKey("hasPendingOffers") != that.arguments.containsKey("hasPendingOffers")) {
        return false;
      }
      if (getHasPendingOffers() != that.getHasPendingOffers()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // For example, with the flag set to true the result becomes 31·1+1 = 32, and then 31·32 +
      // actionId = 992 + actionId. With false, it is 961 + actionId.
      result = 31 * result + (getHasPendingOffers() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionStartFragmentToMainFragment(actionId=" + getActionId() + "){"
          + "hasPendingOffers=" + getHasPendingOffers()
          + "}";
    }
  }

  public static class ActionStartFragmentToProfileSetupFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionStartFragmentToProfileSetupFragment(String profileId) {
      // A null profileId is stored as it is. getArguments then writes a null string under the key
      // rather than leaving the key out.
      this.arguments.put("profileId", profileId);
    }

    @NonNull
    public ActionStartFragmentToProfileSetupFragment setProfileId(String profileId) {
      this.arguments.put("profileId", profileId);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_startFragment_to_profileSetupFragment;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("profileId")) {
        String profileId = (String) arguments.get("profileId");
        __result.putString("profileId", profileId);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public String getProfileId() {
      return (String) arguments.get("profileId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionStartFragmentToProfileSetupFragment that = (ActionStartFragmentToProfileSetupFragment) object;
      if (arguments.containsKey("profileId") != that.arguments.containsKey("profileId")) {
        return false;
      }
      // This is a null-safe comparison: two null ids are equal, and a null id never equals a
      // non-null one.
      if (getProfileId() != null ? !getProfileId().equals(that.getProfileId()) : that.getProfileId() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // A null id contributes 0, which gives 31·31 + actionId = 961 + actionId.
      result = 31 * result + (getProfileId() != null ? getProfileId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // The null id appears as "profileId=null" through string concatenation.
      return "ActionStartFragmentToProfileSetupFragment(actionId=" + getActionId() + "){"
          + "profileId=" + getProfileId()
          + "}";
    }
  }
}
