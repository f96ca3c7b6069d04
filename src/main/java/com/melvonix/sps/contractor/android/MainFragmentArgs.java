/*
 * Carries the single navigation argument hasPendingOffers between a Bundle and typed code, stored
 * in a raw map under its name. fromBundle stores false when the key is missing and toBundle writes
 * false when it is absent, so a value always crosses in both directions. The Builder starts empty
 * or from a copy of existing args, and build() copies its map again.
 */
package com.melvonix.sps.contractor.android;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class MainFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private MainFragmentArgs() {
  }

  private MainFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static MainFragmentArgs fromBundle(Bundle bundle) {
    MainFragmentArgs __result = new MainFragmentArgs();
    bundle.setClassLoader(MainFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("hasPendingOffers")) {
      boolean hasPendingOffers;
      hasPendingOffers = bundle.getBoolean("hasPendingOffers");
      __result.arguments.put("hasPendingOffers", hasPendingOffers);
    } else {
      __result.arguments.put("hasPendingOffers", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getHasPendingOffers() {
    // setHasPendingOffers must have been called on a Builder before its args are read here, since
    // unboxing an absent value throws NullPointerException.
    return (boolean) arguments.get("hasPendingOffers");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("hasPendingOffers")) {
      boolean hasPendingOffers = (boolean) arguments.get("hasPendingOffers");
      __result.putBoolean("hasPendingOffers", hasPendingOffers);
    } else {
      __result.putBoolean("hasPendingOffers", false);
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
    MainFragmentArgs that = (MainFragmentArgs) object;
    // Presence of the key is compared first, so args holding the key never equal args without it.
    if (arguments.containsKey("hasPendingOffers") != that.arguments.containsKey("hasPendingOffers")) {
      return false;
    }
    if (getHasPendingOffers() != that.getHasPendingOffers()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // True adds 1 and false adds 0, so the hash is 32 or 31.
    result = 31 * result + (getHasPendingOffers() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "MainFragmentArgs{"
        + "hasPendingOffers=" + getHasPendingOffers()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(MainFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @SuppressWarnings("unchecked")
    public MainFragmentArgs build() {
      // The private constructor copies the map with putAll, so setting values on the Builder after
      // build() leaves the built args unchanged.
      MainFragmentArgs result = new MainFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setHasPendingOffers(boolean hasPendingOffers) {
      this.arguments.put("hasPendingOffers", hasPendingOffers);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getHasPendingOffers() {
      return (boolean) arguments.get("hasPendingOffers");
    }
  }
}
