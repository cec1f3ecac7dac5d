/*
 * Manages two levels of keys: the master key encrypts a random slave key, and the slave key is the
 * one the encryptor holds for everyday work. A random private key is stored encrypted under the
 * master, together with its MD5 digest, so testMaster can check a candidate master without
 * touching the slave. setupEnv must run before setMaster, testMaster or changeMaster, because
 * those read the entries it writes.
 */
package com.cylatra.auth;

import com.cylatra.app.Application;
import com.cylatra.kernel.Preferences;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class AuthManager {

    private final KeyGenerator keyGenerator;

    private final KeyHolder keyHolder;

    private final Encryptor encryptor;

    public AuthManager(KeyGenerator keyGenerator, KeyHolder keyHolder, Encryptor encryptor) {
        this.keyGenerator = keyGenerator;
        this.keyHolder = keyHolder;
        this.encryptor = encryptor;
    }

    public AuthManager() {
        this(new UuidKeyGenerator(), new SharedPrefsKeyHolder(), new AesEncryptor());
    }

    /**
     * Derives a 16-byte master from a passphrase by taking the MD5 of its bytes in the platform
     * default charset.
     */
    public static byte[] prepare(String master) {
        return MD5.hash(master.getBytes());
    }

    public void setupEnv(byte[] master) {
        // The master has to be set first so the two encrypt calls below use it; the last step
        // swaps in the slave key.
        encryptor.setKey(master);
        final byte[] privateKey = keyGenerator.generate();
        final byte[] slaveKey = keyGenerator.generate();
        keyHolder.save(KeyHolder.Type.TEST_DIGEST, MD5.hash(privateKey));
        keyHolder.save(KeyHolder.Type.TEST_ENCRYPTED, encryptor.encrypt(privateKey));
        keyHolder.save(KeyHolder.Type.SLAVE, encryptor.encrypt(slaveKey));
        keepMaster(master);
        encryptor.setKey(slaveKey);
    }

    public boolean testMaster(@NotNull byte[] master){
        final byte[] testDecrypted = keyHolder.load(KeyHolder.Type.TEST_ENCRYPTED);
        final byte[] testDigest = keyHolder.load(KeyHolder.Type.TEST_DIGEST);

        // The previous key is restored afterwards, so a test leaves the working key in place
        // whatever the result.
        final byte[] previousKey = encryptor.getKey();
        encryptor.setKey(master);
        byte[] privateKey = encryptor.decrypt(testDecrypted);
        encryptor.setKey(previousKey);

        // True only when the decrypted key hashes to the stored digest.
        return Arrays.equals(testDigest, MD5.hash(privateKey));
    }

    public void setMaster(@NotNull byte[] master) {

        // The master is not checked here; call testMaster first if it may be wrong.
        encryptor.setKey(master);
        byte[] slaveKey = encryptor.decrypt(keyHolder.load(KeyHolder.Type.SLAVE));
        encryptor.setKey(slaveKey);
        keepMaster(master);
    }

    /** With no master of the user's own, unlocks with the generated master that the key holder keeps. */
    public void setEmptyMaster() {
        final byte[] master = keyHolder.load(KeyHolder.Type.MASTER);
        if (encryptor.isEmptyKey() && master != null) {
            setMaster(master);
        }
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public void changeMaster(byte[] oldMaster, byte[] newMaster) throws IllegalArgumentException {
        if (!testMaster(oldMaster)) {
            throw new IllegalArgumentException("Bad master");
        }

        // The slave and private keys stay the same and are only re-encrypted under the new master,
        // so TEST_DIGEST and any data encrypted with the slave key stay valid.
        encryptor.setKey(oldMaster);
        final byte[] slaveKey = encryptor.decrypt(keyHolder.load(KeyHolder.Type.SLAVE));
        final byte[] privateKey = encryptor.decrypt(keyHolder.load(KeyHolder.Type.TEST_ENCRYPTED));
        encryptor.setKey(newMaster);
        keyHolder.save(KeyHolder.Type.SLAVE, encryptor.encrypt(slaveKey));
        keyHolder.save(KeyHolder.Type.TEST_ENCRYPTED, encryptor.encrypt(privateKey));
        keepMaster(newMaster);
        encryptor.setKey(slaveKey);
    }

    /** Only a generated master is kept; one the user chose (MASTER_PASS_ASSIGNED) is asked for at each start. */
    private void keepMaster(byte[] master) {
        keyHolder.save(KeyHolder.Type.MASTER,
                Preferences.Booleans.MASTER_PASS_ASSIGNED.get(Application.instance(), false) ? null : master);
    }

    public KeyGenerator getKeyGenerator() {
        return keyGenerator;
    }

    public KeyHolder getKeyHolder() {
        return keyHolder;
    }
}
