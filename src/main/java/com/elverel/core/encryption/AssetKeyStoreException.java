/*
 * Checked exception carrying a message about a key store problem.
 */
package com.elverel.core.encryption;

public class AssetKeyStoreException extends Exception {
    public AssetKeyStoreException(String message) {
        super(message);
    }

}
