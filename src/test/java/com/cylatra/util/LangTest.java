/*
 * Runs under Robolectric with the app's string resources to check how Lang.get chooses between
 * foundOne and foundMany for a count. Counts 1, 21 and 101 expect the singular, while 2, 11 and
 * 111 expect the plural.
 */
package com.cylatra.util;

import android.content.Context;

import com.cylatra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LangTest {

    @Test
    public void pluralFormFollowsTheLastTwoDigits() {
        Context context = RuntimeEnvironment.getApplication();
        int[] counts = {1, 2, 11, 21, 101, 111};
        String[] expected = {"1 contact found", "2 contacts found", "11 contacts found",
                "21 contact found", "101 contact found", "111 contacts found"};
        for (int i = 0; i < counts.length; i++) {
            // Lang.get's result is used as a format string, and the count is then filled into it.
            assertEquals(expected[i], String.format(
                    Lang.get(context, R.string.foundOne, R.string.foundMany, counts[i]), counts[i]));
        }
    }
}
