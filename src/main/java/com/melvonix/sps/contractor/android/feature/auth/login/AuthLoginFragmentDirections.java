/*
 * Gives the navigation actions out of the login screen: two that carry an identityReference
 * string, to identity verification and to the reset request, an argument-less one to the start
 * screen, and the global start action from NavAuthenticationDirections. Each argument-carrying
 * action keeps its value in a private map, copies it into a new Bundle in getArguments, and
 * includes it with the action id in equals, hashCode and toString. Two actions are therefore equal
 * only when class, action id and reference all match.
 */
package com.melvonix.sps.contractor.android.feature.auth.login;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.NavAuthenticationDirections;
import com.melvonix.sps.contractor.android.R;

import java.util.HashMap;

public class AuthLoginFragmentDirections {
  private AuthLoginFragmentDirections() {
  }

  @NonNull
  public static ActionAuthLoginFragmentToIdentityVerificationFragment actionAuthLoginFragmentToIdentityVerificationFragment(
      String identityReference) {
    // The reference is kept as given; null is accepted and is later written to the Bundle as a
    // null string.
    return new ActionAuthLoginFragmentToIdentityVerificationFragment(identityReference);
  }

  @NonNull
  public static ActionAuthLoginFragmentToIdentityRequestResetFragment actionAuthLoginFragmentToIdentityRequestResetFragment(
      String identityReference) {
    return new ActionAuthLoginFragmentToIdentityRequestResetFragment(identityReference);
  }

  @NonNull
  public static NavDirections actionAuthLoginFragmentToStartFragment() {
    return new ActionOnlyNavDirections(R.id.action_authLoginFragment_to_startFragment);
  }

  /**
   * Delegates to NavAuthenticationDirections, so the login screen's global start action carries
   * the same id as the others.
   */
  public static NavDirections actionGlobalStartFragment() {
    return NavAuthenticationDirections.actionGlobalStartFragment();
  }

  public static class ActionAuthLoginFragmentToIdentityVerificationFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * The key is put even for null, so getArguments always writes identityReference and the key
     * checks in equals agree for any two instances.
     */
    private ActionAuthLoginFragmentToIdentityVerificationFragment(String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    public ActionAuthLoginFragmentToIdentityVerificationFragment setIdentityReference(String identityReference) {
      this.arguments.put("identityReference", identityReference);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_authLoginFragment_to_identityVerificationFragment;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      // A new Bundle is made on every call, so changing a returned Bundle does not change the
      // action.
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
      ActionAuthLoginFragmentToIdentityVerificationFragment that = (ActionAuthLoginFragmentToIdentityVerificationFragment) object;
      if (arguments.containsKey("identityReference") != that.arguments.containsKey("identityReference")) {
        return false;
      }
      // Two null references count as equal; a null and a non-null one do not.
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
      // For the reference "abc", whose hashCode is 96354, this step gives 31 + 96354 = 96385, and
      // the next step gives 2987935 plus the action id.
      result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAuthLoginFragmentToIdentityVerificationFragment(actionId=" + getActionId() + "){"
          + "identityReference=" + getIdentityReference()
          + "}";
    }
  }

  /**
   * Same shape as the verification action, but the class and the action id differ, so the two are
   * never equal even with the same reference.
   */
  public static class ActionAuthLoginFragmentToIdentityRequestResetFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionAuthLoginFragmentToIdentityRequestResetFragment(String identityReference) {
      this.arguments.put("identityReference", identityReference);
    }

    @NonNull
    public ActionAuthLoginFragmentToIdentityRequestResetFragment setIdentityReference(String identityReference) {
      this.arguments.put("identityReference", identityReference);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_authLoginFragment_to_identityRequestResetFragment;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor always puts the key, so this branch always copies the reference, null
      // included.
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
      ActionAuthLoginFragmentToIdentityRequestResetFragment that = (ActionAuthLoginFragmentToIdentityRequestResetFragment) object;
      if (arguments.containsKey("identityReference") != that.arguments.containsKey("identityReference")) {
        return false;
      }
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
      // With a null reference this term is 31 * 1 + 0 = 31, leaving only the action id to tell
      // such actions apart.
      result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAuthLoginFragmentToIdentityRequestResetFragment(actionId=" + getActionId() + "){"
          + "identityReference=" + getIdentityReference()
          + "}";
    }
  }
}
