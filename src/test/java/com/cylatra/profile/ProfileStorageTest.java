package com.cylatra.profile;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProfileStorageTest {

    /** The Base64 of alice's digest holds a '/', which no private file's name may. */
    @Test
    public void filenameOfAUsernameHoldsNoPathSeparator() {
        // A '/' in the name would be taken as a path separator, so the conversion must not leave
        // one.
        assertEquals("Y4TishhLy_WOzPEMp6ZWPA==", ProfileStorage.convertUsernameToFilename("alice"));
    }
}
