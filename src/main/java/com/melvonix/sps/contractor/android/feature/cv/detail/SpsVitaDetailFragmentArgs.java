/*
 * Holds the one string argument, "spsVitaId", that the vita detail screen needs, keyed by that
 * name in a private map. fromBundle checks an incoming Bundle and fills a new instance, and
 * toBundle writes the value back under the same key. The nested Builder gathers a value or copies
 * an existing instance, then hands its map to build. equals and hashCode look only at the stored
 * id, so two instances made from the same string compare equal and hash alike.
 */
package com.melvonix.sps.contractor.android.feature.cv.detail;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SpsVitaDetailFragmentArgs implements NavArgs {
  /**
   * After construction nothing shown writes to this map, so an instance keeps the id it was
   * created with.
   */
  private final HashMap arguments = new HashMap();

  private SpsVitaDetailFragmentArgs() {
  }

  /**
   * putAll copies the builder's entries, so a later setSpsVitaId on that Builder does not change
   * an instance it has already built.
   */
  private SpsVitaDetailFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static SpsVitaDetailFragmentArgs fromBundle(Bundle bundle) {
    SpsVitaDetailFragmentArgs __result = new SpsVitaDetailFragmentArgs();
    // The class loader is set on the Bundle before any value is read from it.
    bundle.setClassLoader(SpsVitaDetailFragmentArgs.class.getClassLoader());
    // There is no default value: an absent key and a key mapped to null both throw
    // IllegalArgumentException, each with its own message. An empty Bundle gives the "missing"
    // error, never an instance with a null id.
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
    // Every creation path shown either stores a non-null id or throws, so callers get back the
    // string that was supplied.
    return (String) arguments.get("spsVitaId");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The key is written only when it is stored, so fromBundle followed by toBundle gives a Bundle
    // with the same single entry.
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
    SpsVitaDetailFragmentArgs that = (SpsVitaDetailFragmentArgs) object;
    // Key presence is compared first, then the values with a null-tolerant check, so an instance
    // without the key never equals one that has it.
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
    // The hash starts at 1 and adds 31 times that, so it is 31 plus the id's hash. For an id of
    // "a" (hash 97) the result is 128.
    result = 31 * result + (getSpsVitaId() != null ? getSpsVitaId().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SpsVitaDetailFragmentArgs{"
        + "spsVitaId=" + getSpsVitaId()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * The original's map is copied, not shared, so changes made through this builder leave the
     * original as it was.
     */
    public Builder(SpsVitaDetailFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(String spsVitaId) {
      if (spsVitaId == null) {
        throw new IllegalArgumentException("Argument \"spsVitaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("spsVitaId", spsVitaId);
    }

    @SuppressWarnings("unchecked")
    public SpsVitaDetailFragmentArgs build() {
      SpsVitaDetailFragmentArgs result = new SpsVitaDetailFragmentArgs(arguments);
      return result;
    }

    /**
     * Null is rejected just as in the constructor, which keeps the builder free of a null id; the
     * builder itself is returned so calls can be chained.
     */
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
