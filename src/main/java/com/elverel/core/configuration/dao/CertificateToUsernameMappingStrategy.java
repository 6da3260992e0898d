package com.elverel.core.configuration.dao;

/**
 * Each constant names one way of deriving a username from a client certificate.
 */
public enum CertificateToUsernameMappingStrategy {
  /**
   * Extracts the CN from the Subject of the certificate and strips <br>
   * the domain and realm off of the CN, then applies YAML mappings.
   */
  Ldap,
  /**
   * Extracts the UPN from the subject alt name of the certificate and removes the realm
   */
  Upn,
  /**
   * Extracts the CN from the Subject of the certificate
   */
  Cn
}
