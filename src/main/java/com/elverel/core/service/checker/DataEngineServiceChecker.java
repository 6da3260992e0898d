package com.elverel.core.service.checker;

import com.elverel.core.configuration.IApp;
import com.elverel.core.service.IServiceChecker;
import com.elverel.domain.nativeapi.IDataEngineService;

/**
 * Ensure that the data engine is able to respond to ping requests before we allow the
 * server to start serving requests.
 */
public class DataEngineServiceChecker implements IServiceChecker {

    private final IDataEngineService m_dataEngineService;

    public DataEngineServiceChecker(IApp app, IDataEngineService dataEngineService) {
        m_dataEngineService = dataEngineService;
    }

    @Override
    public boolean isReady() {
        // The checker is ready only while the data engine answers a ping, so it reflects the
        // engine's state on every call.
        return m_dataEngineService.pingDataengine();
    }

}
