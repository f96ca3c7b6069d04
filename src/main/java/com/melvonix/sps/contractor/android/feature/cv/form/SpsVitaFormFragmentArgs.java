/*
 * Holds the single "spsVitaId" string that the vita form screen receives, stored in a private map
 * under that name. fromBundle requires the key and a non-null value before it returns an instance,
 * and toBundle writes the same key back out. Builder starts either from an id or from an existing
 * instance; build copies its entries into a fresh instance. equals, hashCode and toString depend
 * on the id alone.
 */
package com.melvonix.sps.contractor.android.feature.cv.form;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SpsVitaFormFragmentArgs implements NavArgs {
  /**
   * Only the constructors and fromBundle fill this map, so an instance does not change afterwards.
   */
  private final HashMap arguments = new HashMap();

  private SpsVitaFormFragmentArgs() {
  }

  /**
   * Copying here means one Builder can produce several instances that differ, as long as
   * setSpsVitaId is called between calls to build.
   */
  private SpsVitaFormFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static SpsVitaFormFragmentArgs fromBundle(Bundle bundle) {
    SpsVitaFormFragmentArgs __result = new SpsVitaFormFragmentArgs();
    // The class loader is set before values are read from the Bundle.
    bundle.setClassLoader(SpsVitaFormFragmentArgs.class.getClassLoader());
    // The argument is required. A missing key throws with a "missing" message, and a present key
    // with a null value throws with a "non-null" message, so no instance ever comes back without
    // an id.
    if (bundle.containsKey("spsVitaId")) {
      String spsVitaId;
      spsVitaId = bundle.getString("spsVitaId");
      if (spsVitaId == null) {
        throw new IllegalArgumentException("Argument \"spsVitaId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("spsVitaId", spsVitaId);
    } else {
      throw new IllegalArgumentException("Required argument \"spsVitaId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public String getSpsVitaId() {
    // Returns the stored id; the cast holds because only String values are ever put under this
    // key.
    return (String) arguments.get("spsVitaId");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Writing only a stored key lets an instance round-trip through toBundle and fromBundle
    // without error.
    if (arguments.containsKey("spsVitaId")) {
      String spsVitaId = (String) arguments.get("spsVitaId");
      __result.putString("spsVitaId", spsVitaId);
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
    SpsVitaFormFragmentArgs that = (SpsVitaFormFragmentArgs) object;
    // The presence check comes before the value check, so the null-tolerant comparison that
    // follows decides the usual case where both hold the key.
    if (arguments.containsKey("spsVitaId") != that.arguments.containsKey("spsVitaId")) {
      return false;
    }
    if (getSpsVitaId() != null ? !getSpsVitaId().equals(that.getSpsVitaId()) : that.getSpsVitaId() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // For an id such as "b" (hash 98) this gives 31 * 1 + 98 = 129; a null id would give 31.
    result = 31 * result + (getSpsVitaId() != null ? getSpsVitaId().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SpsVitaFormFragmentArgs{"
        + "spsVitaId=" + getSpsVitaId()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * The original's entries are copied into this builder's own map, so setSpsVitaId here never
     * reaches the original.
     */
    public Builder(SpsVitaFormFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(String spsVitaId) {
      if (spsVitaId == null) {
        throw new IllegalArgumentException("Argument \"spsVitaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("spsVitaId", spsVitaId);
    }

    @SuppressWarnings("unchecked")
    public SpsVitaFormFragmentArgs build() {
      SpsVitaFormFragmentArgs result = new SpsVitaFormFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setSpsVitaId(String spsVitaId) {
      if (spsVitaId == null) {
        throw new IllegalArgumentException("Argument \"spsVitaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("spsVitaId", spsVitaId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public String getSpsVitaId() {
      return (String) arguments.get("spsVitaId");
    }
  }
}
