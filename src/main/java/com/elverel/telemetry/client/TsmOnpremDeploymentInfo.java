package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.TsmOnpremDeploymentInfoImpl;

/**
 * Deployment information of a TSM on-premises deployment
 */
public final class TsmOnpremDeploymentInfo extends DeploymentInfo {

  /**
   * @param serviceName name of the service
   * @param clusterId id of the cluster the service runs in, optional
   */
  public TsmOnpremDeploymentInfo(final String serviceName, final String clusterId) {
    // The impl holds the values; clusterId may be null.
    super(new TsmOnpremDeploymentInfoImpl(serviceName, clusterId));
  }
}
