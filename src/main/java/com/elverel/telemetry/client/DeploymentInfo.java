/*
 * Holds a deployment implementation object, fixed at construction, which StartupInfo's
 * computed-property settings unwrap through getDeploymentInfoImpl.
 */
package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.DeploymentInfoImpl;

/**
 * Representation of information about the deployment environment
 */
public abstract class DeploymentInfo {

  private final DeploymentInfoImpl m_impl;

  /**
   * Package-private, so only classes in this package can extend this abstract class.
   */
  DeploymentInfo(final DeploymentInfoImpl impl) {
    m_impl = impl;
  }

  DeploymentInfoImpl getDeploymentInfoImpl() {
    return m_impl;
  }
}
