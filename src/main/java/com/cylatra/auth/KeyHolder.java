package com.cylatra.auth;

import org.jetbrains.annotations.Nullable;

public interface KeyHolder {

    /**
     * The TEST entries verify a master, SLAVE is stored encrypted under the master, and MASTER is
     * the master itself.
     */
    enum Type {
        TEST_ENCRYPTED,
        TEST_DIGEST,
        MASTER,
        SLAVE
    }

    /** Saves Master|Slave|TestHash key on file system. If value is null clears value. */
    void save(Type type, @Nullable byte[] value);

    /** Loads Master|Slave|TestHash from file system. */
    @Nullable
    byte[] load(Type type);
}
