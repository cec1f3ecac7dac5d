package com.cylatra.util;

public class ViewUtils {

    /** Indicates that state drawable has a "pressed" state */
    public static final int STATE_PRESSED = 4;

    /** Indicates that state drawable has an "active" state */
    public static final int STATE_ACTIVE = 2;

    /** Indicates that state drawable has an "expand" state */
    public static final int STATE_EXPANDED = 1;

    /**
     * Maps pressed, active and expanded state attributes to bits 4, 2 and 1; other states are
     * ignored.
     */
    public static int mask(int[] state) {
        int mask = 0;
        for (int i : state) {
            switch (i) {
                case android.R.attr.state_pressed:
                    mask |= STATE_PRESSED;
                    break;
                case android.R.attr.state_active:
                    mask |= STATE_ACTIVE;
                    break;
                case android.R.attr.state_expanded:
                    mask |= STATE_EXPANDED;
                    break;
            }
        }
        return mask;
    }

     /**
      * True only when every bit in mask is present; for example mask 6 needs both pressed and
      * active.
      */
     public static boolean contains(int[] state, int mask) {
        return (mask(state) & mask) == mask;
    }


}
