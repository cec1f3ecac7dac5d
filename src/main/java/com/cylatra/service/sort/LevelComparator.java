/*
 * Combines several comparators into one that sorts by the first, then breaks ties with the next,
 * and so on.
 */
package com.cylatra.service.sort;

import java.util.Comparator;

public class LevelComparator<T> implements Comparator<T> {

    private Comparator<T>[] comparators;

    @SuppressWarnings("unchecked")
    public LevelComparator(Comparator<T>... comparators)
    {
        this.comparators = comparators;
    }

    @Override
    public int compare(T lhs, T rhs)
    {
        int result = 0;
        // Stops at the first nonzero result. If every comparator ties, or none were given, the
        // result is 0.
        for (Comparator<T> comparator: comparators) {
            int subResult = comparator.compare(lhs, rhs);
            if (subResult != 0) {
                result = subResult;
                break;
            }
        }
        return result;
    }
}
