package com.cylatra.service;

import com.cylatra.service.enums.Metainfo;
import com.cylatra.util.MathUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Util class used to determine
 * which metainfo info should be used as display name.
 *
 */
public class DisplayName {
  /**
   * @see #toString()
   */
  @NotNull
  private String displayName = "";

  /**
   * Mask of the metainfo currently used for display name
   * (bit at {@link Metainfo#ordinal()}), zero if none was applied yet.
   */
  private int metainfoMask = 0;

  /**
   * This method updates display name with a new value. The first usable
   * metainfo is always taken; later ones replace the current display name
   * only if their ordinal is not greater than the one currently used
   * and the value differs from the current display name.
   *
   * @param newValue new possible value for display name
   * @param type     metainfo the value comes from
   */
  public void apply(@NotNull String newValue, @NotNull Metainfo type) {
    if (usableForDisplayName(type)) {
      if (metainfoMask == 0)
        set(newValue, type);
      else if (mask(type) <= metainfoMask && !newValue.equals(displayName))
        set(newValue, type);
    }
  }

  /**
   * Sets new display name
   *
   * @param name new display name
   * @param type metainfo that represent that information
   */
  private void set(String name, Metainfo type) {
    displayName = name;
    metainfoMask = mask(type);
  }

  /**
   * This method would give you corresponding display name, that was
   * set by {@link #apply(String, Metainfo)}
   * method with most priority.
   *
   * @return the most priority display name
   */
  @Override
  public String toString() {
    return displayName;
  }

  /**
   * Method that returns mask of metainfo type
   *
   * @param type corresponding metainfo
   * @return mask of it
   */
  private int mask(Metainfo type) {
    return MathUtils.power2(type.ordinal());
  }

  /**
   * Method to check whenever metainfo is used for display name.
   *
   * @param type metainfo to determine
   * @return true in case metainfo is used as display name, false elsewhere
   */
  private boolean usableForDisplayName(Metainfo type) {
    boolean usable;
    switch (type) {
      case TOKEN:
      case ICQ_UIN:
      case LOGIN:
      case FIRST_NAME:
      case LAST_NAME:
      case HOME_EMAIL:
      case WORK_EMAIL:
        usable = true;
        break;
      default:
        usable = false;
    }
    return usable;
  }
}
