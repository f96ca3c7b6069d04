/*
 * Gives the one argument-carrying action out of the reset-request screen, to the password-reset
 * screen with an identityReference string, plus the shared global start action from
 * NavAuthenticationDirections. The action object stores the reference in a private map, copies it
 * into a new Bundle on each getArguments call, and includes it with the action id in equals,
 * hashCode and toString.
 */
package com.melvonix.sps.contractor.android.feature.auth.requestreset;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.NavAuthenticationDirections;
import com.melvonix.sps.contractor.android.R;

import java.util.HashMap;

public class IdentityRequestResetFragmentDirections {
  private IdentityRequestResetFragmentDirections() {
  }

  @NonNull
  public static ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment actionIdentityRequestResetFragmentToIdentityResetPasswordFragment(
      String identityReference) {
    // The reference passes through unchecked; a null one reaches the destination's Bundle as a
    // null string.
    return new ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment(identityReference);
  }

  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }

  public static class ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * The key is written even for null, so the Bundle from getArguments always contains
     * identityReference.
     */
    private ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment(String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    public ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment setIdentityReference(String identityReference) {
      // Mutates this action and returns it, so the factory call and the setter can be chained.
      this.arguments.put("identityReference", identityReference);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_identityRequestResetFragment_to_identityResetPasswordFragment;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("identityReference")) {
        String identityReference = (String) arguments.get("identityReference");
        __result.putString("identityReference", identityReference);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    public String getIdentityReference() {
      return (String) arguments.get("identityReference");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment that = (ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment) object;
      if (arguments.containsKey("identityReference") != that.arguments.containsKey("identityReference")) {
        return false;
      }
      // Equal when both references are null or when equals reports them equal.
      if (getIdentityReference() != null ? !getIdentityReference().equals(that.getIdentityReference()) : that.getIdentityReference() != null) {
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
      // For the reference "x", whose hashCode is 120, this step gives 31 + 120 = 151, and the next
      // gives 4681 plus the action id.
      result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // The text names the action id first and then the reference, ending in
      // {identityReference=null} for a null reference.
      return "ActionIdentityRequestResetFragmentToIdentityResetPasswordFragment(actionId=" + getActionId() + "){"
          + "identityReference=" + getIdentityReference()
          + "}";
    }
  }
}
