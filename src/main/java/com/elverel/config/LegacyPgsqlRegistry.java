package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.tableau.core.config.FileWatchingAppConfig;
import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Reads pgsql connection information and determines which instance is the master. As a legacy
 * service, this registry is read-only.
 */
public class LegacyPgsqlRegistry extends ServiceRegistry
{
    /** The name used to disambiguate service information. */
    private static final String SERVICE_NAME = "pgsql";

    /** {@code true} indicates that we're currently running. */
    private final AtomicBoolean m_running = new AtomicBoolean(false);

    /** Tracks configuration that is dynamic. */
    private final FileWatchingAppConfig m_dynamicProperties;

    /** Tracks configuration that is static; e.g. pgsql<i>.host settings. */
    private final LegacyServiceHelper m_staticHelper;

    /**
     * Creates access to metadata about pgsql servers.
     *
     * @param app a non-null instance.
     * @param systemProperty if non-null and non-empty, will be used as the location of the config
     * file that stores the dynamic connection information.
     */
    public LegacyPgsqlRegistry(final IAppConfig app, final String systemProperty)
    {
        Preconditions.checkArgument(app != null, "app is null");

        // A null or empty value falls back to the relative path "connections.properties".
        final String configPath = (Strings.isNullOrEmpty(systemProperty))
            ? "connections.properties"
            : systemProperty;
        m_dynamicProperties = new FileWatchingAppConfig(Collections.singletonList(configPath));
        // Each reload of the dynamic file calls fetch() again, so a change of master is picked up
        // without a restart.
        m_dynamicProperties.setReloadListener(path -> fetch());
        m_staticHelper = new LegacyServiceHelper(app, getLogger());
    }

    /**
     * Uses a default location in order to find the configuration file that contains the
     * dynamic connection information.
     *
     * @param properties a non-null instance.
     */
    public LegacyPgsqlRegistry(final IAppConfig properties)
    {
        this(properties, null);
    }

    @Override // From ServiceRegistry
    protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch()
    {
        final List<ServiceInstanceInfo.Builder> candidates = new ArrayList<>();
        // If pgsql0.host is set, the two-node layout (pgsql0/pgsql1) is used. Otherwise the single
        // "pgsql" entry is read. Any null candidate is skipped in the loop below.
        final ServiceInstanceInfo.Builder pgsql0 = readInstance("pgsql0", "routingWorkgroup1");
        if (pgsql0 == null)
        {
            candidates.add(readInstance("pgsql", "routingWorkgroup"));
        }
        else
        {
            candidates.add(pgsql0);
            candidates.add(readInstance("pgsql1", "routingWorkgroup2"));
        }

        // The master is taken from the dynamic file. Only when the host is empty and the port is
        // absent does it fall back to the static pgsql.host/pgsql.port. If just one of them is
        // set, there is no fallback.
        String masterHost = m_dynamicProperties.getProperty("pgsql.host", String.class).orElse(null);
        Integer masterPort = m_dynamicProperties.getProperty("pgsql.port", Integer.class).orElse(null);
        if (Strings.isNullOrEmpty(masterHost) && masterPort == null)
        {
            masterHost = m_staticHelper.getStringProperty("pgsql.host");
            masterPort = m_staticHelper.getIntegerProperty("pgsql.port");
        }

        boolean masterFound = false;
        final ServiceInfo service = new ServiceInfo(SERVICE_NAME);
        final ListMultimap<ServiceInfo, ServiceInstanceInfo> result = ArrayListMultimap.create();
        for (final ServiceInstanceInfo.Builder candidate : candidates)
        {
            if (candidate == null) // Because 'readInstance' returns null when no connection info.
            {
                continue;
            }

            // Matching is on host and the STATUS port. A null master host never matches, because a
            // candidate always has a non-empty host.
            if (Objects.equals(masterHost, candidate.host()) && Objects.equals(masterPort, candidate.port(StandardPort.STATUS)))
            {
                // Only the first match becomes master. Later matches are warned about but still
                // returned, without a PRIMARY port.
                if (masterFound)
                {
                    getLogger().warn("more than one instance matched master; host:{}, port:{}", masterHost, masterPort);
                }
                else
                {
                    // Set the master port based on the status port.
                    candidate.port(StandardPort.PRIMARY, candidate.port(StandardPort.STATUS));
                    masterFound = true;
                }
            }

            // Every readable candidate is returned whether or not it is the master. Only the
            // master has a PRIMARY port set.
            result.put(service, candidate.build());
        }

        if (!masterFound)
        {
            getLogger().warn("no instance found that matched master; host:{}, port:{}", masterHost, masterPort);
        }

        getLogger().debug("service information: {}", result);

        return result;
    }

    @Override // From ServiceRegistry
    @PostConstruct
    public void start()
    {
        // The compare-and-set makes start() run once; a second call returns without doing
        // anything.
        if (!m_running.compareAndSet(false, true))
        {
            return;
        }
        else
        {
            getLogger().info("starting...");
        }

        try
        {
            m_dynamicProperties.init();

            getLogger().info("Forcing initial fetch of connection information");
            // The first fetch runs on another thread, so start() returns before any connection
            // data has been read.
            Executors.newSingleThreadExecutor().execute(this::fetch);
        }
        catch (final Exception e)
        {
            // Checked exceptions from init() are rethrown unchecked. m_running stays true, so a
            // later start() does not retry.
            throw Throwables.propagate(e);
        }
    }

    @Override // From ServiceRegistry
    @PreDestroy
    public void stop()
    {
        // Only a running registry is stopped. A failed close is logged, and the registry still
        // counts as stopped.
        if (!m_running.compareAndSet(true, false))
        {
            return;
        }
        else
        {
            getLogger().info("stopping...");
        }

        try
        {
            m_dynamicProperties.close();
        }
        catch (final Exception e)
        {
            getLogger().warn("failed to close config", e);
        }
    }

    @Override // From ServiceRegistry.
    protected ServiceRegistrationResult doRegister(final ServiceRegistrationInfo registrationInfo)
    {
        // This registry is read-only, so registration always throws.
        throw new RuntimeException("registration is unsupported");
    }

    @Override // From ServiceRegistry.
    protected void doUnregister(final ServiceRegistrationId registrationId)
    {
        throw new RuntimeException("registration is unsupported");
    }

    /**
     * Attempts reading connection information for a single {@code Instance}.
     *
     * @param prefix a non-null, non-empty prefix used while reading config.
     * @param id the ID of the new instance.
     * @return the new instance; or {@code null} if no connection information could be read.
     */
    private ServiceInstanceInfo.Builder readInstance(final String prefix, final String id)
    {
        // A missing host is the normal sign that the instance does not exist. A missing port is
        // logged at debug level.
        final String host = m_staticHelper.getStringProperty(prefix + ".host");
        if (Strings.isNullOrEmpty(host))
        {
            return null; // Note; no warning because this is expected to happen.
        }

        final Integer port = m_staticHelper.getIntegerProperty(prefix + ".port");
        if (port == null)
        {
            getLogger().debug("unable to read '{}' due to missing 'port' information", prefix);
            return null;
        }

        return new ServiceInstanceInfo.Builder()
                   .service(SERVICE_NAME)
                   .id(id)
                   .host(host)
                   .port(StandardPort.STATUS, port);
    }
}
