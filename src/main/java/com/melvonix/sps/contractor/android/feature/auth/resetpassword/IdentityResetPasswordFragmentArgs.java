/*
 * Reads and writes the identityReference string argument of the password-reset screen, kept in a
 * raw map under that key. fromBundle puts null when the Bundle lacks the key, and toBundle writes
 * a null string when the map lacks it, so the Bundle produced always has the key. The Builder
 * either starts empty or copies existing args, and build() hands its map to a private constructor
 * that copies it again.
 */
package com.melvonix.sps.contractor.android.feature.auth.resetpassword;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class IdentityResetPasswordFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private IdentityResetPasswordFragmentArgs() {
  }

  private IdentityResetPasswordFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static IdentityResetPasswordFragmentArgs fromBundle(Bundle bundle) {
    IdentityResetPasswordFragmentArgs __result = new IdentityResetPasswordFragmentArgs();
    bundle.setClassLoader(IdentityResetPasswordFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("identityReference")) {
      String identityReference;
      identityReference = bundle.getString("identityReference");
      __result.arguments.put("identityReference", identityReference);
    } else {
      // Putting null rather than leaving the key out makes these args equal to ones built with
      // setIdentityReference(null).
      __result.arguments.put("identityReference", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String getIdentityReference() {
    return (String) arguments.get("identityReference");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("identityReference")) {
      String identityReference = (String) arguments.get("identityReference");
      __result.putString("identityReference", identityReference);
    } else {
      // Args from an empty Builder still yield a Bundle holding the key, which fromBundle then
      // reads back as a stored null.
      __result.putString("identityReference", null);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    IdentityResetPasswordFragmentArgs that = (IdentityResetPasswordFragmentArgs) object;
    // Key presence is part of equality, so args from an empty Builder differ from args read from a
    // Bundle even though both getters return null.
    if (arguments.containsKey("identityReference") != that.arguments.containsKey("identityReference")) {
      return false;
    }
    if (getIdentityReference() != null ? !getIdentityReference().equals(that.getIdentityReference()) : that.getIdentityReference() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // For the reference "ab", whose hashCode is 3105, the result is 31 + 3105 = 3136.
    result = 31 * result + (getIdentityReference() != null ? getIdentityReference().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "IdentityResetPasswordFragmentArgs{"
        + "identityReference=" + getIdentityReference()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(IdentityResetPasswordFragmentArgs original) {
      // Copies the map, so setting values on this Builder leaves the original args unchanged.
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @SuppressWarnings("unchecked")
    public IdentityResetPasswordFragmentArgs build() {
      IdentityResetPasswordFragmentArgs result = new IdentityResetPasswordFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setIdentityReference(String identityReference) {
      this.arguments.put("identityReference", identityReference);
      return this;
    }

    @SuppressWarnings("unchecked")
    public String getIdentityReference() {
      return (String) arguments.get("identityReference");
    }
  }
}
