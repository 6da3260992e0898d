package com.elverel.telemetry.client;

/**
 * Provides ability to set the values of properties that are computed once at startup time (which
 * means the values effectively remain constant throughout the lifetime of the TelemetryClient
 * instance)
 */
public interface IComputedPropertiesSettings {

  /**
   * Set deployment information.
   *
   * @param deploymentInfo the deployment information for the product being instrumented
   *
   */
  void setDeploymentInfo(DeploymentInfo deploymentInfo);

  /**
   * Set product family.
   *
   * @param productFamily the product family for the product being instrumented
   *
   */
  void setProductFamily(ProductFamily productFamily);

  /**
   * Set product feature family.
   *
   * @param productFeatureFamily the product feature family for the product being instrumented
   *
   */
  void setProductFeatureFamily(ProductFeatureFamily productFeatureFamily);

  /**
   * Set product feature family.
   *
   * @param productFeatureFamily the product feature family for the product being instrumented
   *
   */
  void setProductFeatureFamily(String productFeatureFamily);

  /**
   * Set product family.
   *
   * @param productFamily the product family for the product being instrumented
   *
   */
  void setProductFamily(String productFamily);

  /**
   * Set product version.
   *
   * @param productVersion product version for the product being instrumented
   *
   */
  void setProductVersion(String productVersion);

  /**
   * Set host name.
   *
   * @param hostName the host name
   *
   */
  void setHostName(String hostName);


  /**
   * Set scope 1
   *
   * @param scope1 the scope1 value
   *
   */
  void setScope1(String scope1);


  /**
   * Set scope 2
   *
   * @param scope2 the scope2 value
   *
   */
  void setScope2(String scope2);


  /**
   * Set telemetry library version
   *
   * @param libraryVersion telemetry library version
   *
   */
  void setLibraryVersion(String libraryVersion);
}
