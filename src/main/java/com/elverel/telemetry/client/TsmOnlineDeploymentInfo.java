package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.TsmOnlineDeploymentInfoImpl;

/**
 * Deployment information of a TSM online (hosted) deployment
 */
public final class TsmOnlineDeploymentInfo extends DeploymentInfo {

  /**
   * @param serviceName name of the service
   * @param podName name of the pod, optional
   * @param podUUID UUID of the pod, optional
   */
  public TsmOnlineDeploymentInfo(final String serviceName, final String podName, final String podUUID) {
    // The impl holds all values; podName and podUUID may be null.
    super(new TsmOnlineDeploymentInfoImpl(serviceName, podName, podUUID));
  }
}
