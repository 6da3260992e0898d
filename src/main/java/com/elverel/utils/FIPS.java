package com.elverel.utils;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLContext;

/**
 * Whether a FIPS security provider is installed, and TLS contexts from the installed providers.
 */
public final class FIPS {

  private FIPS() {
    // Utility class.
  }

  /** True when the name of an installed security provider contains "FIPS". */
  public static boolean isEnabled() {
    for (Provider provider : Security.getProviders()) {
      // The substring match is case-sensitive, so a name with lowercase "fips" is not counted.
      if (provider.getName().contains("FIPS")) {
        return true;
      }
    }
    return false;
  }

  public static SSLContext getSSLContext(String protocol) throws NoSuchAlgorithmException {
    // Looks the protocol up across all installed providers and throws NoSuchAlgorithmException
    // when none supports it. The returned context still needs init before use.
    return SSLContext.getInstance(protocol);
  }
}
