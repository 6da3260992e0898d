package com.tableau.service.discovery;

/**
 * Stand-in for the service-discovery client's well-known port names.
 */
public enum StandardPort {
    PRIMARY
}
