/*
 * Offers the three ways to leave the vita menu screen, one static factory method for each. Going
 * to the availability menu carries no data and reuses a stock argument-free NavDirections. Going
 * to the vita detail screen or the vita form screen needs an id, so each of those uses its own
 * action class. Both hold the id in a private map and put it into a fresh Bundle under
 * "spsVitaId", the key the detail and form argument classes read in fromBundle. The two classes
 * differ only in the action resource that getActionId returns.
 */
package com.melvonix.sps.contractor.android.feature.cv.menu;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.R;

import java.util.HashMap;

public class SpsVitaMenuFragmentDirections {
  /**
   * The private constructor means this class is used only through its static methods.
   */
  private SpsVitaMenuFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSpsVitaMenuFragmentToAvailabilityMenuFragment() {
    // ActionOnlyNavDirections carries just the action resource, so the availability screen gets an
    // empty argument Bundle.
    return new ActionOnlyNavDirections(R.id.action_spsVitaMenuFragment_to_availabilityMenuFragment);
  }

  /**
   * A null id fails here, with IllegalArgumentException thrown from the action's constructor.
   */
  @NonNull
  public static ActionSpsVitaMenuFragmentToSpsVitaDetailFragment actionSpsVitaMenuFragmentToSpsVitaDetailFragment(
      String spsVitaId) {
    return new ActionSpsVitaMenuFragmentToSpsVitaDetailFragment(spsVitaId);
  }

  /**
   * Same as the detail factory, but the result navigates to the form screen;
   * SpsVitaFormFragmentArgs.fromBundle later requires the id it carries.
   */
  @NonNull
  public static ActionSpsVitaMenuFragmentToSpsVitaFormFragment actionSpsVitaMenuFragmentToSpsVitaFormFragment(
      String spsVitaId) {
    return new ActionSpsVitaMenuFragmentToSpsVitaFormFragment(spsVitaId);
  }

  public static class ActionSpsVitaMenuFragmentToSpsVitaDetailFragment implements NavDirections {
    /**
     * Holds the id under "spsVitaId" until getArguments copies it into a Bundle.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Private, so callers have to go through the static factory; null is rejected before anything
     * is stored.
     */
    private ActionSpsVitaMenuFragmentToSpsVitaDetailFragment(String spsVitaId) {
      if (spsVitaId == null) {
        throw new IllegalArgumentException("Argument \"spsVitaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("spsVitaId", spsVitaId);
    }

    @NonNull
    public ActionSpsVitaMenuFragmentToSpsVitaDetailFragment setSpsVitaId(String spsVitaId) {
      if (spsVitaId == null) {
        throw new IllegalArgumentException("Argument \"spsVitaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("spsVitaId", spsVitaId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The key is always present, since every path that stores it rejects null first; a new
      // Bundle is built on each call.
      if (arguments.containsKey("spsVitaId")) {
        String spsVitaId = (String) arguments.get("spsVitaId");
        __result.putString("spsVitaId", spsVitaId);
      }
      return __result;
    }

    @Override
    @IdRes
    public int getActionId() {
      // Selects the route to the detail screen; this value is the only difference from the form
      // action below.
      return R.id.action_spsVitaMenuFragment_to_spsVitaDetailFragment;
    }

    @SuppressWarnings("unchecked")
    @SuppressLint("RestrictedApi")
    public String getSpsVitaId() {
      return (String) arguments.get("spsVitaId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSpsVitaMenuFragmentToSpsVitaDetailFragment that = (ActionSpsVitaMenuFragmentToSpsVitaDetailFragment) object;
      if (arguments.containsKey("spsVitaId") != that.arguments.containsKey("spsVitaId")) {
        return false;
      }
      if (getSpsVitaId() != null ? !getSpsVitaId().equals(that.getSpsVitaId()) : that.getSpsVitaId() != null) {
        return false;
      }
      // Both objects are the same class here, so this comparison always matches, and equality
      // depends on the id.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getSpsVitaId() != null ? getSpsVitaId().hashCode() : 0);
      // With id hash h and action id a, the result is 31 * (31 + h) + a, so the same id gives a
      // different hash in the form action.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSpsVitaMenuFragmentToSpsVitaDetailFragment(actionId=" + getActionId() + "){"
          + "spsVitaId=" + getSpsVitaId()
          + "}";
    }
  }

  public static class ActionSpsVitaMenuFragmentToSpsVitaFormFragment implements NavDirections {
    /**
     * Holds the id bound for the form screen under the key that SpsVitaFormFragmentArgs reads.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Rejects null up front, so the form screen's required-argument check has a value to find.
     */
    private ActionSpsVitaMenuFragmentToSpsVitaFormFragment(String spsVitaId) {
      if (spsVitaId == null) {
        throw new IllegalArgumentException("Argument \"spsVitaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("spsVitaId", spsVitaId);
    }

    @NonNull
    public ActionSpsVitaMenuFragmentToSpsVitaFormFragment setSpsVitaId(String spsVitaId) {
      if (spsVitaId == null) {
        throw new IllegalArgumentException("Argument \"spsVitaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("spsVitaId", spsVitaId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The id is copied into a new Bundle each time, so changing the id later does not alter a
      // Bundle already returned.
      if (arguments.containsKey("spsVitaId")) {
        String spsVitaId = (String) arguments.get("spsVitaId");
        __result.putString("spsVitaId", spsVitaId);
      }
      return __result;
    }

    @Override
    @IdRes
    public int getActionId() {
      // Selects the route to the form screen; navigation fails if this action is not defined for
      // the current destination.
      return R.id.action_spsVitaMenuFragment_to_spsVitaFormFragment;
    }

    @SuppressWarnings("unchecked")
    @SuppressLint("RestrictedApi")
    public String getSpsVitaId() {
      return (String) arguments.get("spsVitaId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSpsVitaMenuFragmentToSpsVitaFormFragment that = (ActionSpsVitaMenuFragmentToSpsVitaFormFragment) object;
      if (arguments.containsKey("spsVitaId") != that.arguments.containsKey("spsVitaId")) {
        return false;
      }
      // A null-tolerant string comparison, though the constructor and setter never let a null id
      // in.
      if (getSpsVitaId() != null ? !getSpsVitaId().equals(that.getSpsVitaId()) : that.getSpsVitaId() != null) {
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
      result = 31 * result + (getSpsVitaId() != null ? getSpsVitaId().hashCode() : 0);
      // The action id is added last, so this action and the detail action hash differently for the
      // same id.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Prints the action id along with the id, which helps tell the two action classes apart in
      // logs.
      return "ActionSpsVitaMenuFragmentToSpsVitaFormFragment(actionId=" + getActionId() + "){"
          + "spsVitaId=" + getSpsVitaId()
          + "}";
    }
  }
}
