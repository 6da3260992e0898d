/*
 * Single dependency probe, polled repeatedly until isReady returns true.
 */
package com.elverel.core.service;

public interface IServiceChecker {

    public boolean isReady();

}
