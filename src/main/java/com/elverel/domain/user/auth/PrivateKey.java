package com.elverel.domain.user.auth;

/**
 * An RSA private key as stored for legacy keychains: modulus and private exponent in decimal digits.
 */
public interface PrivateKey
{
    /**
     * A decimal digit string; together with getPrivateKeyExp it forms the key.
     */
    String getPrivateKeyMod();

    String getPrivateKeyExp();
}
