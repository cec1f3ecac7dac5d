/*
 * Maps resource ids to replacement ids; getReplace returns the mapped id or, when none is set, the
 * id unchanged.
 */
package com.cylatra.skin;

import java.util.Map;
import java.util.TreeMap;

public class Skin {

    private Map< Integer, Integer> replaces = new TreeMap< Integer, Integer>();

    public void setReplace( int key, int value) {
        replaces.put( key, value);
    }

    public int getReplace( int key) {
        Integer result = replaces.get( key);
        return result == null ? key : result.intValue();
    }

}
