/*
 * Moves the required title argument of the country list screen between a navigation Bundle and a
 * typed object. fromBundle checks the Bundle and fills an internal HashMap, and toBundle writes
 * that map back. The Builder creates the map from a title or copies it from existing args. Every
 * entry point rejects null, so any instance from fromBundle or build holds a non-null title.
 */
package com.melvonix.sps.contractor.android.feature.spscountry.list;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SpsCountryListFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private SpsCountryListFragmentArgs() {
  }

  private SpsCountryListFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static SpsCountryListFragmentArgs fromBundle(Bundle bundle) {
    SpsCountryListFragmentArgs __result = new SpsCountryListFragmentArgs();
    // Sets the class loader before reading so the Bundle can unparcel its values with the app's
    // classes.
    bundle.setClassLoader(SpsCountryListFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("title")) {
      String title;
      title = bundle.getString("title");
      // A key that is present but holds null fails here, separately from the missing-key case
      // below. Both throw IllegalArgumentException.
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("title", title);
    } else {
      // No default exists, so a Bundle without title cannot produce args.
      throw new IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String getTitle() {
    return (String) arguments.get("title");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Always true for instances from fromBundle or the Builder, so the returned Bundle always
    // contains title.
    if (arguments.containsKey("title")) {
      String title = (String) arguments.get("title");
      __result.putString("title", title);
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
    SpsCountryListFragmentArgs that = (SpsCountryListFragmentArgs) object;
    if (arguments.containsKey("title") != that.arguments.containsKey("title")) {
      return false;
    }
    // title is never null in instances built by this class, so this compares two non-null strings
    // by value.
    if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Only title is hashed. For title "T" the result is 31 * 1 + 84 = 115.
    result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SpsCountryListFragmentArgs{"
        + "title=" + getTitle()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the entries, so setTitle on this Builder leaves original unchanged.
     */
    public Builder(SpsCountryListFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(String title) {
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("title", title);
    }

    @SuppressWarnings("unchecked")
    public SpsCountryListFragmentArgs build() {
      // The constructor copies the map again, so later setTitle calls on this Builder do not reach
      // args already built.
      SpsCountryListFragmentArgs result = new SpsCountryListFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setTitle(String title) {
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("title", title);
      return this;
    }

    @SuppressWarnings("unchecked")
    public String getTitle() {
      return (String) arguments.get("title");
    }
  }
}
