package com.elverel.core.configuration;

/**
 * Enumeration for the components of Tableau Server.
 * A component associates a configuration with its type.
 */
public enum ComponentConfiguration {
    /**
     * Each key ends in the suffix of its type (".procs", ".host", ".enabled"). A new constant
     * should keep that pairing.
     */
    BACKGROUNDER("backgrounder.procs", ConfigType.PROCS),
    CACHESERVER("cacheserver.procs", ConfigType.PROCS),
    DATAENGINE("dataengine.procs", ConfigType.PROCS),
    DATAENGINE_HA1("dataengine.host", ConfigType.HOST),
    DATAENGINE0_HA1("dataengine0.host", ConfigType.HOST),
    DATAENGINE1_HA1("dataengine1.host", ConfigType.HOST),
    DATASERVER("dataserver.procs", ConfigType.PROCS),
    FILESTORE("filestore.enabled", ConfigType.ENABLED),
    SAMLSERVICE("samlservice.enabled", ConfigType.ENABLED),
    GATEWAY("gateway.enabled", ConfigType.ENABLED),
    PGSQL("pgsql.host", ConfigType.HOST),
    PGSQL0("pgsql0.host", ConfigType.HOST),
    PGSQL1("pgsql1.host", ConfigType.HOST),
    SEARCHSERVER("searchserver.procs", ConfigType.PROCS),
    VIZPORTAL("vizportal.procs", ConfigType.PROCS),
    VIZQLSERVER("vizqlserver.procs", ConfigType.PROCS),
    WGSERVER("wgserver.procs", ConfigType.PROCS),
    ZOOKEEPER("zookeeper.procs", ConfigType.PROCS);

    public static enum ConfigType { 
        ENABLED,            // A binary (boolean) configuration.
        PROCS,              // A configuration of the number of processes.
        HOST                // A configuration of the host name.
    }
    /**
     * The configuration key for this component, for example "backgrounder.procs".
     */
    public final String configName;
    /**
     * Tells how the value under configName is read: a flag, a process count or a host name.
     */
    public final ConfigType configType;

    ComponentConfiguration(String configName, ConfigType configType) {
        this.configName = configName;
        this.configType = configType;
    }
}
