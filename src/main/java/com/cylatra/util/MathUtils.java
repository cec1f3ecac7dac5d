/*
 * Clamps an int or float into a range, and computes powers and logarithms of two by repeated
 * doubling or halving.
 */
package com.cylatra.util;

public class MathUtils {

    public static int crop(int min, int max, int value) {
        return ( value > max ? max : (value < min ? min : value) );
    }

    public static float crop(float min, float max, float value) {
        return ( value > max ? max : (value < min ? min : value) );
    }

    public static int power2(int power) {
        int result = 1;
        for (int i = 0; i < power; i++) {
            result *= 2;
        }
        return result;
    }

    /**
     * Rounds down: 10 halves to 5, 2, then 1, giving 3; any size of 1 or less gives 0.
     */
    public static int log2(int size) {
        int i = 0;
        while (size > 1) {
            size /= 2;
            i++;
        }
        return i;
    }

}
