package com.cylatra.auth;

import org.jetbrains.annotations.NotNull;

/** A generator of random keys */
public interface KeyGenerator {

    /**
     * Never null; AuthManager uses the result directly as a key.
     */
    @NotNull
    byte[] generate();
}
