/*
 * Restores by copying the "param1" and "param2" map values into public fields; a missing key
 * yields null.
 */
package com.cylatra.kernel.mock;

import java.util.Map;

public class RestorableMockIms extends MockIMS {

    public String param1;
    public String param2;

    @Override
    public void restore(Map<String, String> data) throws IllegalArgumentException {
        param1 = data.get("param1");
        param2 = data.get("param2");
    }
}
