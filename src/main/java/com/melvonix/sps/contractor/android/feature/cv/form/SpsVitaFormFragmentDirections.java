/*
 * Builds the request for moving from the vita form screen to the vita detail screen. The static
 * factory makes an action object that stores the id in a private map; the navigation component
 * takes getActionId as the route and getArguments as the Bundle handed to the destination. That
 * Bundle uses the "spsVitaId" key that SpsVitaDetailFragmentArgs.fromBundle reads, so both sides
 * have to keep the same key name.
 */
package com.melvonix.sps.contractor.android.feature.cv.form;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.melvonix.sps.contractor.android.R;

import java.util.HashMap;

public class SpsVitaFormFragmentDirections {
  /**
   * The private constructor keeps this class as a holder of factory methods only.
   */
  private SpsVitaFormFragmentDirections() {
  }

  /**
   * Passes a null id straight to the constructor, which throws IllegalArgumentException.
   */
  @NonNull
  public static ActionSpsVitaFormFragmentToSpsVitaDetailFragment actionSpsVitaFormFragmentToSpsVitaDetailFragment(
      String spsVitaId) {
    return new ActionSpsVitaFormFragmentToSpsVitaDetailFragment(spsVitaId);
  }

  public static class ActionSpsVitaFormFragmentToSpsVitaDetailFragment implements NavDirections {
    /**
     * Holds the pending argument under "spsVitaId"; setSpsVitaId can replace it before the action
     * is used.
     */
    private final HashMap arguments = new HashMap();

    private ActionSpsVitaFormFragmentToSpsVitaDetailFragment(String spsVitaId) {
      if (spsVitaId == null) {
        throw new IllegalArgumentException("Argument \"spsVitaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("spsVitaId", spsVitaId);
    }

    @NonNull
    public ActionSpsVitaFormFragmentToSpsVitaDetailFragment setSpsVitaId(String spsVitaId) {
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
      if (arguments.containsKey("spsVitaId")) {
        String spsVitaId = (String) arguments.get("spsVitaId");
        // The key must match the one SpsVitaDetailFragmentArgs.fromBundle looks up. If they
        // differ, the detail screen throws a "missing argument" error.
        __result.putString("spsVitaId", spsVitaId);
      }
      return __result;
    }

    @Override
    @IdRes
    public int getActionId() {
      // Names the action resource that links the form screen to the detail screen.
      return R.id.action_spsVitaFormFragment_to_spsVitaDetailFragment;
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
      ActionSpsVitaFormFragmentToSpsVitaDetailFragment that = (ActionSpsVitaFormFragmentToSpsVitaDetailFragment) object;
      if (arguments.containsKey("spsVitaId") != that.arguments.containsKey("spsVitaId")) {
        return false;
      }
      if (getSpsVitaId() != null ? !getSpsVitaId().equals(that.getSpsVitaId()) : that.getSpsVitaId() != null) {
        return false;
      }
      // getActionId returns a constant, so within this class the equality result depends on the id
      // alone.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getSpsVitaId() != null ? getSpsVitaId().hashCode() : 0);
      // The action id is mixed in after the id hash: for id hash h and action id a, the result is
      // 31 * (31 + h) + a.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSpsVitaFormFragmentToSpsVitaDetailFragment(actionId=" + getActionId() + "){"
          + "spsVitaId=" + getSpsVitaId()
          + "}";
    }
  }
}
