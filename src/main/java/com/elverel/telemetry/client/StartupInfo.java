package com.elverel.telemetry.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.telemetry.client.impl.PipelineStartupInfo;

/**
 * Encapsulates values that must be provided when starting the {@link TelemetryClient}
 */
public final class StartupInfo {

  /**
   * Instance field of class PipelineStartupInfo. Stores values that must be provided when
   * starting the TelemetryClient
   */
  private final PipelineStartupInfo m_pipelineStartInfo;

  /**
   * Instance field of type ComputedPropertiesSettings. Stores values of properties that are
   * computed once at startup time (which means the values effectively remain constant throughout
   * the lifetime of the TelemetryClient instance).
   */
  private final IComputedPropertiesSettings m_computedPropertiesSettings;


  /**
   * Constructor
   *
   * @param endpoint the endpoint to which telemetry data is sent
   */
  public StartupInfo(final String endpoint) {
    // A null or empty endpoint throws IllegalArgumentException before any state is built.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(endpoint));
    m_pipelineStartInfo = new PipelineStartupInfo(endpoint);

    // Every setter writes straight through to the computed properties of m_pipelineStartInfo.
    // Values set here therefore show up in the object that getPipelineStartupInfo returns.
    m_computedPropertiesSettings =
        new IComputedPropertiesSettings() {
      @Override
      public void setDeploymentInfo(final DeploymentInfo deploymentInfo) {
        // A null deploymentInfo throws NullPointerException here, because it is dereferenced to
        // unwrap its impl.
        m_pipelineStartInfo.getComputedProperties()
            .setDeploymentInfo(deploymentInfo.getDeploymentInfoImpl());
      }

      @Override
      public void setProductFamily(final ProductFamily productFamily) {
        // Only the family's property index is stored, not the object. A null argument throws
        // NullPointerException.
        m_pipelineStartInfo.getComputedProperties()
            .setProductFamily(productFamily.getTfbPropertyIndex());
      }

      @Override
      public void setProductFeatureFamily(final ProductFeatureFamily productFeatureFamily) {
        m_pipelineStartInfo.getComputedProperties()
            .setProductFeatureFamily(productFeatureFamily.getTfbPropertyIndex());
      }

      @Override
      public void setProductFeatureFamily(final String productFeatureFamily) {
        // The String overloads pass the raw value through unchecked, unlike the typed overload.
        m_pipelineStartInfo.getComputedProperties()
            .setProductFeatureFamily(productFeatureFamily);
      }

      @Override
      public void setProductFamily(final String productFamily) {
        m_pipelineStartInfo.getComputedProperties()
            .setProductFamily(productFamily);
      }

      @Override
      public void setProductVersion(final String productVersion) {
        m_pipelineStartInfo.getComputedProperties().setProductVersion(productVersion);
      }

      @Override
      public void setHostName(final String hostName) {
        m_pipelineStartInfo.getComputedProperties().setHostName(hostName);
      }

      @Override
      public void setScope1(final String scope1) {
        m_pipelineStartInfo.getComputedProperties().setScope1(scope1);
      }

      @Override
      public void setScope2(final String scope2) {
        m_pipelineStartInfo.getComputedProperties().setScope2(scope2);
      }

      @Override
      public void setLibraryVersion(final String libraryVersion) {
        m_pipelineStartInfo.getComputedProperties().setLibraryVersion(libraryVersion);
      }
    };

  }

  /**
   * Returns an instance of ComputedPropertiesSettings
   *
   * @return an instance of ComputedPropertiesSettings
   */
  public IComputedPropertiesSettings getComputedPropertiesSettings() {
    // Always the same instance, so settings applied through any returned reference are shared.
    return m_computedPropertiesSettings;
  }


  /**
   * Returns the endpoint value
   *
   * @return the endpoint value
   */
  public String getEndpoint() {
    return m_pipelineStartInfo.getEndpoint();
  }

  /**
   * Returns the startup info necessary for a telemetry pipeline
   * @return the pipeline startup info
   */
  PipelineStartupInfo getPipelineStartupInfo() {
    return m_pipelineStartInfo;
  }

  @Override
  public String toString() {
    return m_pipelineStartInfo.toString();
  }

}
