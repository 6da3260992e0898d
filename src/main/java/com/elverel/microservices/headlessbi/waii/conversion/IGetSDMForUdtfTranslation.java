package com.elverel.microservices.headlessbi.waii.conversion;

import com.elverel.microservice.headlessbi.v1.model.Datasource;
import com.renrevia.semanticmodel.api.v1.model.SemanticModel;

/**
 * Functional interface to obtain the Semantic Data Model for a given REST datasource for UDTF translation.
 */
@FunctionalInterface
public interface IGetSDMForUdtfTranslation {

    /**
     * Obtains the semantic data model for the given datasource.
     *
     * @param datasource the REST datasource
     * @return the Semantic Data Model for that datasource
     * @throws Exception if the SDM cannot be obtained
     */
    SemanticModel getSDM(Datasource datasource) throws Exception;
}
