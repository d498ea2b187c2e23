package com.elverel.config;

/**
 * An enumeration of all the 'services' that we're going to support. Each entry represents an
 * internal component that can, optionally, be run as one or more instances on multiple hosts.
 */
public enum ComponentConfiguration
{
    BACKGROUNDER("backgrounder", ConfigType.PROCS),
    CACHESERVER("cacheserver", ConfigType.PROCS),
    DATAENGINE("dataengine", ConfigType.PROCS),
    /**
     * Shares both the service name and the config name with DATAENGINE, so both register as
     * "dataengine"; only the config type differs.
     */
    DATAENGINE_HA1("dataengine", ConfigType.HOST), // No 'procs' for this one.
    DATAENGINE0_HA1("dataengine0", ConfigType.HOST),
    DATAENGINE1_HA1("dataengine1", ConfigType.HOST),
    DATASERVER("dataserver", ConfigType.PROCS),
    HAAS("haas", ConfigType.ENABLED),
    HYPER("hyper", ConfigType.ENABLED),
    FILESTORE("filestore", ConfigType.ENABLED),
    SAMLSERVICE("samlservice", ConfigType.ENABLED),
    GATEWAY("gateway", ConfigType.ENABLED),
    PGSQL("pgsql", ConfigType.HOST), // Postgres does not have configured procs.
    PGSQL0("pgsql0", ConfigType.HOST),
    PGSQL1("pgsql1", ConfigType.HOST),
    REMOTEAGENTSERVER("remoteagentserver", ConfigType.PROCS),
    REQUESTROUTER("requestrouter", ConfigType.ENABLED),
    SEARCHSERVER("searchserver", ConfigType.ENABLED),
    VIZPORTAL("vizportal", ConfigType.PROCS),
    /**
     * The config name becomes "vizportal.recommendations", and the proc count is read from the
     * parent "vizportal" entry.
     */
    RECOMMENDATIONS("recommendations", "vizportal", ConfigType.MICROSERVICE),
    VIZHUB("vizhub", ConfigType.ENABLED),
    VIZQLSERVER("vizqlserver", ConfigType.PROCS),
    ZOOKEEPER("zookeeper", ConfigType.PROCS);

    /**
     * Describes how the data is laid out in the config files.
     */
    public enum ConfigType
    {
        /**
         * Config is stored in the form of $[worker<id>.<service>.enabled].
         */
        ENABLED,

        /**
         * Config is stored in the form of $[worker<id>.<service>.procs].
         */
        PROCS,

        /**
         * Config is stored outside of the normal formats above, and assumed to be in the form of
         * $[worker<id>.<service>].
         */
        HOST,

        /**
         * Config is stored outside of the normal formats above, like HOST, but Services are nested under a different Service entry.
         */
        MICROSERVICE
    }

    private final String m_serviceName;
    private final String m_serviceConfigProperty;
    private final String m_parentProcConfigProperty;
    private final ConfigType m_configType;

    /**
     * A plain component reads config under its own service name and has no parent.
     */
    private ComponentConfiguration(final String serviceName, final ConfigType configType)
    {
        m_serviceName = serviceName;
        m_serviceConfigProperty = serviceName;
        m_parentProcConfigProperty = null;
        m_configType = configType;
    }

    /**
     * Example: ("recommendations", "vizportal") gives config name "vizportal.recommendations" and
     * parent "vizportal". A null parent would give a config name starting with "null.".
     */
    private ComponentConfiguration(final String serviceName, final String parentProcConfigProperty, final ConfigType configType)
    {
        m_serviceName = serviceName;
        m_serviceConfigProperty = parentProcConfigProperty + "." + serviceName;
        m_parentProcConfigProperty = parentProcConfigProperty;
        m_configType = configType;
    }

    public ConfigType getConfigType()
    {
        return m_configType;
    }

    /**
     * Returns the name to be used when registering/discovering this service.
     *
     * @return a non-null name.
     */
    public String getServiceName()
    {
        return m_serviceName;
    }

    /**
     * Returns the name to be used when reading configuration for this service.
     *
     * @return a non-null name.
     */
    public String getConfigName()
    {
        return m_serviceConfigProperty;
    }

    /**
     * Returns the parent's name to be used when reading configuration for this service.
     * In cases where a component is deployed nested under another component, we look up the
     * configured procs for that parent component instead of the actual component itself.
     * @return the parent's name; {@code null} if the component has no parent.
     */
    public String getParentConfigName()
    {
        return m_parentProcConfigProperty;
    }
}
