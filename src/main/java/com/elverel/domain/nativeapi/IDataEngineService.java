package com.elverel.domain.nativeapi;

/**
 * The data engine, as seen by the server.
 */
public interface IDataEngineService {
    /** @return true when the data engine answers a ping */
    boolean pingDataengine();
}
