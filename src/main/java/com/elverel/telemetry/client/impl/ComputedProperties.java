/*
 * Holds the properties stamped on every event. A random environment id is fixed per instance.
 * Deployment, product family, feature family, version, host, scopes and library version are filled
 * in by callers through setters, and the operating system is read on demand. Strings nobody sets
 * stay null and indices nobody sets stay 0. toString renders all of them, the OS included.
 */
package com.elverel.telemetry.client.impl;

import com.elverel.telemetry.client.ProductFamily;

import java.util.UUID;

/**
 * Properties computed once at startup and stamped on every event; they stay the same for the
 * lifetime of the pipeline.
 */
public class ComputedProperties {
    /**
     * Generated once when the instance is built, so every event stamped from this instance shares
     * the same id; a new instance gets a new one.
     */
    private final String m_envId = UUID.randomUUID().toString();
    private DeploymentInfoImpl m_deploymentInfo;
    private byte m_tfbProductFamily;
    private String m_productFamilyName;
    private int m_tfbProductFeatureFamily;
    private String m_productFeatureFamilyName;
    private String m_productVersion;
    private String m_hostName;
    private String m_scope1;
    private String m_scope2;
    private String m_libraryVersion;

    public ComputedProperties() {
    }

    public void setDeploymentInfo(DeploymentInfoImpl deploymentInfo) {
        m_deploymentInfo = deploymentInfo;
    }

    /**
     * Sets the product family by its protocol index, and its name from {@link ProductFamily}.
     */
    public void setProductFamily(byte tfbProductFamily) {
        m_tfbProductFamily = tfbProductFamily;
        // Finds the name by matching the index against each ProductFamily constant, e.g. 2 gives
        // "ONLINE"; an index that matches none, such as 0, leaves any earlier name unchanged.
        for (ProductFamily family : ProductFamily.values()) {
            if (family.getTfbPropertyIndex() == tfbProductFamily) {
                m_productFamilyName = family.name();
            }
        }
    }

    /**
     * Overwrites the name only, not the index, so whichever overload runs last decides the name.
     */
    public void setProductFamily(String productFamilyName) {
        m_productFamilyName = productFamilyName;
    }

    public void setProductFeatureFamily(int tfbProductFeatureFamily) {
        m_tfbProductFeatureFamily = tfbProductFeatureFamily;
    }

    public void setProductFeatureFamily(String productFeatureFamilyName) {
        m_productFeatureFamilyName = productFeatureFamilyName;
    }

    public void setProductVersion(String productVersion) {
        m_productVersion = productVersion;
    }

    public void setHostName(String hostName) {
        m_hostName = hostName;
    }

    public void setScope1(String scope1) {
        m_scope1 = scope1;
    }

    public void setScope2(String scope2) {
        m_scope2 = scope2;
    }

    public void setLibraryVersion(String libraryVersion) {
        m_libraryVersion = libraryVersion;
    }

    public DeploymentInfoImpl getDeploymentInfo() {
        return m_deploymentInfo;
    }

    public byte getTfbProductFamily() {
        return m_tfbProductFamily;
    }

    public String getProductFamilyName() {
        return m_productFamilyName;
    }

    public String getProductFeatureFamilyName() {
        return m_productFeatureFamilyName;
    }

    public String getProductVersion() {
        return m_productVersion;
    }

    public String getHostName() {
        return m_hostName;
    }

    public String getScope1() {
        return m_scope1;
    }

    public String getScope2() {
        return m_scope2;
    }

    public String getLibraryVersion() {
        return m_libraryVersion;
    }

    /**
     * @return the id of this environment, a random UUID made once per instance
     */
    public String getEnvId() {
        return m_envId;
    }

    /**
     * Read from OperatingSystem on each call rather than stored, like getOsVersion.
     */
    public static String getOsName() {
        return OperatingSystem.getOsName();
    }

    public static String getOsVersion() {
        return OperatingSystem.getOsVersion();
    }

    @Override
    public String toString() {
        // The two indices print with %d, so a byte family index of 3 shows as (3) after its name.
        return String.format("{env_id=\"%s\", deployment=%s, product_family=\"%s\" (%d), product_feature_family=\"%s\" (%d), "
                + "product_version=\"%s\", host_name=\"%s\", scope1=\"%s\", scope2=\"%s\", library_version=\"%s\", os=\"%s %s\"}",
                m_envId, m_deploymentInfo, m_productFamilyName, m_tfbProductFamily, m_productFeatureFamilyName,
                m_tfbProductFeatureFamily, m_productVersion, m_hostName, m_scope1, m_scope2, m_libraryVersion,
                getOsName(), getOsVersion());
    }
}
