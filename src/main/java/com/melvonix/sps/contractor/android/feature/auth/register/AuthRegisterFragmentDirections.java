/*
 * Gives the navigation actions out of the registration screen: one to identity verification
 * carrying an identityReference string, an argument-less one to the start screen, and the shared
 * global start action. The argument-carrying action keeps its value in a private map, writes it
 * into a new Bundle on each getArguments call, and uses it with the action id in equals and
 * hashCode.
 */
package com.melvonix.sps.contractor.android.feature.auth.register;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.NavAuthenticationDirections;
import com.melvonix.sps.contractor.android.R;

import java.util.HashMap;

public class AuthRegisterFragmentDirections {
  private AuthRegisterFragmentDirections() {
  }

  @NonNull
  public static ActionAuthRegisterFragmentToIdentityVerificationFragment actionAuthRegisterFragmentToIdentityVerificationFragment(
      String identityReference) {
    // No check is made on the reference, so null is accepted here and by the setter.
    return new ActionAuthRegisterFragmentToIdentityVerificationFragment(identityReference);
  }

  @NonNull
  public static NavDirections actionAuthRegisterFragmentToStartFragment() {
    return new ActionOnlyNavDirections(R.id.action_authRegisterFragment_to_startFragment);
  }

  /**
   * Delegates so the register screen's global start action matches the one in
   * NavAuthenticationDirections.
   */
  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }

  public static class ActionAuthRegisterFragmentToIdentityVerificationFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * Putting the key even for null means getArguments always writes identityReference into the
     * Bundle.
     */
    private ActionAuthRegisterFragmentToIdentityVerificationFragment(String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    public ActionAuthRegisterFragmentToIdentityVerificationFragment setIdentityReference(String identityReference) {
      // Overwrites the stored reference on this same object and returns it.
      this.arguments.put("identityReference", identityReference);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_authRegisterFragment_to_identityVerificationFragment;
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
      ActionAuthRegisterFragmentToIdentityVerificationFragment that = (ActionAuthRegisterFragmentToIdentityVerificationFragment) object;
      if (arguments.containsKey("identityReference") != that.arguments.containsKey("identityReference")) {
        return false;
      }
      // Compares with equals when this side is non-null, and otherwise requires the other side to
      // be null too.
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
      // A null reference adds 0, so this step gives 31 and the final result is 961 plus the action
      // id.
      result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAuthRegisterFragmentToIdentityVerificationFragment(actionId=" + getActionId() + "){"
          + "identityReference=" + getIdentityReference()
          + "}";
    }
  }
}
