/*
 * Moves the optional profileId argument of the profile setup screen between a navigation Bundle
 * and a typed object. fromBundle and toBundle copy the single key through an internal HashMap. The
 * Builder copies or fills that map, and build hands a copy to the private constructor. equals,
 * hashCode and toString read the value through getProfileId, so a missing key and a null value
 * both read as null. equals still tells them apart by key presence.
 */
package com.melvonix.sps.contractor.android.feature.profile.setup;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class ProfileSetupFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private ProfileSetupFragmentArgs() {
  }

  private ProfileSetupFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static ProfileSetupFragmentArgs fromBundle(Bundle bundle) {
    ProfileSetupFragmentArgs __result = new ProfileSetupFragmentArgs();
    // Sets the class loader before reading so the Bundle can unparcel its values with the app's
    // classes.
    bundle.setClassLoader(ProfileSetupFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("profileId")) {
      String profileId;
      profileId = bundle.getString("profileId");
      __result.arguments.put("profileId", profileId);
    } else {
      // A missing key is stored as an explicit null, so args from fromBundle always contain
      // profileId and getProfileId returns null.
      __result.arguments.put("profileId", null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String getProfileId() {
    return (String) arguments.get("profileId");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("profileId")) {
      String profileId = (String) arguments.get("profileId");
      __result.putString("profileId", profileId);
    } else {
      // Writes a null string when the key is absent, so the produced Bundle always has profileId.
      __result.putString("profileId", null);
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
    ProfileSetupFragmentArgs that = (ProfileSetupFragmentArgs) object;
    // Key presence is compared first. For example, new Builder().build() has no key and does not
    // equal fromBundle of an empty Bundle, which stores the key with null. Both still return null
    // and hash alike.
    if (arguments.containsKey("profileId") != that.arguments.containsKey("profileId")) {
      return false;
    }
    if (getProfileId() != null ? !getProfileId().equals(that.getProfileId()) : that.getProfileId() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Only the value is hashed. A null profileId gives 31 * 1 + 0 = 31.
    result = 31 * result + (getProfileId() != null ? getProfileId().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ProfileSetupFragmentArgs{"
        + "profileId=" + getProfileId()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the entries, so setters on this Builder leave original unchanged.
     */
    public Builder(ProfileSetupFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @SuppressWarnings("unchecked")
    public ProfileSetupFragmentArgs build() {
      // The constructor copies the map again, so later setProfileId calls on this Builder do not
      // reach instances already built.
      ProfileSetupFragmentArgs result = new ProfileSetupFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setProfileId(String profileId) {
      this.arguments.put("profileId", profileId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public String getProfileId() {
      return (String) arguments.get("profileId");
    }
  }
}
