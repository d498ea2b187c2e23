package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Provides functionality for reading and parsing configuration for all legacy services.
 */
public class LegacyServiceHelper
{
    /** The logger to use for writing messages.*/
    private final Logger m_logger;

    /** The source of configuration data. */
    private final IAppConfig m_app;

    /**
     * Constructor.
     *
     * @param app a non-null instance.
     * @param logger the logger to use; e.g. {@code ServiceRegistry::getLogger}.
     */
    public LegacyServiceHelper(final IAppConfig app, final Logger logger)
    {
        Preconditions.checkArgument(app != null, "app is null");
        Preconditions.checkArgument(logger != null, "logger is null");

        m_app = app;
        m_logger = logger;
    }

    /**
     * Returns the configured set of worker hosts to consider.
     *
     * @return a non-{@code null} list.
     */
    public List<String> readHosts()
    {
        // Each host's position in this list is its worker id in the "worker<id>." keys, so the
        // order of entries matters.
        final String workerHosts = getStringProperty("worker.hosts");
        if (Strings.isNullOrEmpty(workerHosts))
        {
            m_logger.warn("most services will not be read due to missing '{}'", "worker.hosts");
            return Collections.emptyList();
        }

        // Entries are trimmed, but empty ones (as in "a,,b") are kept and still take up a worker
        // id.
        return Arrays.stream(workerHosts.split(","))
            .map(String::trim)
            .collect(Collectors.toList());
    }

    /**
     * Generates information used to provide an identifying name for all instances of a service.
     *
     * @param componentConfiguration a non-{@code null} instance.
     * @return a non-{@code null} instance.
     */
    public ServiceInfo createServiceInfo(final ComponentConfiguration componentConfiguration)
    {
        Preconditions.checkArgument(componentConfiguration != null, "componentConfiguration is null");
        return new ServiceInfo(componentConfiguration.getServiceName());
    }

    /**
     * Reads configuration for a single proc-based {@code Service}, and merges the resulting
     * information into a shared multimap.
     *
     * @param componentConfiguration a non-{@code null} instance.
     * @param hosts the set of hosts to consider.
     * @param accumulator the multimap where results are accumulated.
     */
    public void readProcService(final ComponentConfiguration componentConfiguration,
                                final List<String> hosts,
                                final ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        final ServiceInfo serviceInfo = createServiceInfo(componentConfiguration);

        // The id advances for every host, including skipped ones, so ids always match positions in
        // worker.hosts.
        int workerId = 0;
        for (final String host : hosts)
        {
            final int curWorkerId = workerId++;

            final String prefix = "worker" + curWorkerId + "." +componentConfiguration.getConfigName();

            // A missing procs value is normal for a host not running the service, so it is only
            // logged at debug level. A missing port is logged as a warning.
            final Integer numProcs = getIntegerProperty(prefix + ".procs");
            if (numProcs == null)
            {
                m_logger.debug("unable to read '{}' due to missing 'procs' information", prefix);
                continue;
            }

            final Integer basePort = getIntegerProperty(prefix + ".port");
            if (basePort == null)
            {
                m_logger.warn("unable to read '{}' due to missing 'port' information", prefix);
                continue;
            }

            // Ports are consecutive from the base port. Example: base 8000 and 3 procs on worker 0
            // give "0:0"@8000, "0:1"@8001, "0:2"@8002. A procs value of zero or less adds nothing.
            for (int procId = 0; procId < numProcs; ++procId)
            {
                final String id = curWorkerId + ":" + procId;
                final int port = basePort + procId;

                final ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
                    .id(id)
                    .service(serviceInfo.getName())
                    .host(host)
                    .port(StandardPort.PRIMARY, port)
                    .port(StandardPort.STATUS, port)
                    .build();

                accumulator.put(serviceInfo, instanceInfo);
            }
        }
    }

    /**
     * Reads configuration for a single proc-based {@code Microservice}, and merges the resulting
     * information into a shared multimap.
     *
     * @param componentConfiguration a non-{@code null} instance representing the Service nested under
     *                               a different Service. E.g. recommendations, under vizportal.
     * @param hosts the set of hosts to consider.
     * @param accumulator the multimap where results are accumulated.
     */
    public void
    readMicroservice(final ComponentConfiguration componentConfiguration,
        final List<String> hosts,
        final ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        final ServiceInfo serviceInfo = createServiceInfo(componentConfiguration);

        int workerId = 0;
        for (final String host : hosts)
        {
            final int curWorkerId = workerId++;

            final String parentPrefix = "worker" + curWorkerId + "." + componentConfiguration.getParentConfigName();

            // The proc count comes from the parent, e.g. worker1.vizportal.procs, while the port
            // comes from worker1.vizportal.recommendations.port.
            final Integer numProcs = getIntegerProperty(parentPrefix + ".procs");
            if (numProcs == null)
            {
                m_logger.debug("unable to read '{}' due to missing 'procs' information", parentPrefix);
                continue;
            }

            final String prefix = "worker" + curWorkerId + "." + componentConfiguration.getConfigName();

            final Integer basePort = getIntegerProperty(prefix + ".port");
            if (basePort == null)
            {
                m_logger.warn("unable to read '{}' due to missing 'port' information", prefix);
                continue;
            }

            for (int procId = 0; procId < numProcs; ++procId)
            {
                final String id = curWorkerId + ":" + procId;
                final int port = basePort + procId;

                // Unlike the other readers, microservice instances get only a PRIMARY port.
                final ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
                    .id(id)
                    .service(serviceInfo.getName())
                    .host(host)
                    .port(StandardPort.PRIMARY, port)
                    .build();

                accumulator.put(serviceInfo, instanceInfo);
            }
        }
    }

    /**
     * Reads configuration for all on-off {@code Service}s, and merges the resulting
     * information into a shared multimap.
     *
     * @param componentConfiguration a non-{@code null} instance.
     * @param hosts the set of hosts to consider.
     * @param accumulator the multimap where results are accumulated.
     */
    public void readEnabledService(final ComponentConfiguration componentConfiguration,
                                   final List<String> hosts,
                                   final ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        final ServiceInfo serviceInfo = new ServiceInfo(componentConfiguration.getServiceName());

        int workerId = 0;
        for (final String host : hosts)
        {
            final int curWorkerId = workerId++;

            final String prefix = "worker" + curWorkerId + "." + componentConfiguration.getConfigName();

            // An absent enabled flag counts as disabled.
            if (!getBooleanProperty(prefix + ".enabled"))
            {
                m_logger.debug("'{}' is disabled", prefix);
                continue;
            }

            final Integer port = getIntegerProperty(prefix + ".port");
            if (port == null)
            {
                m_logger.warn("unable to read '{}' due to missing 'port' information", prefix);
                continue;
            }

            // There is one instance per host, so the worker id alone is the instance id.
            final String id = Integer.toString(curWorkerId);

            final ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
                .id(id)
                .service(serviceInfo.getName())
                .host(host)
                .port(StandardPort.PRIMARY, port)
                .port(StandardPort.STATUS, port)
                .build();

            accumulator.put(serviceInfo, instanceInfo);
        }
    }

    /**
     * Reads configuration for all database-based {@code Service}s when provided a comma-separated
     * connection string, and merges the resulting information into a shared multimap.
     *
     * @param componentConfiguration a non-{@code null} instance.
     * @param connString a comma-separated list of 'host:port' entries.
     * @param accumulator the multimap where results are accumulated.
     */
    public void readConnectionStringService(final ComponentConfiguration componentConfiguration,
                                            final String connString,
                                            final ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        final ServiceInfo serviceInfo = new ServiceInfo(componentConfiguration.getServiceName());

        // connString must be non-null. Only the outer whitespace of each entry is trimmed.
        final List<String> split = Arrays.stream(connString.split(",")).map(String::trim).collect(Collectors.toList());
        for (int procId = 0; procId < split.size(); procId++)
        {
            final String hostAndPort = split.get(procId);
            // String.split drops trailing empty parts, so "host:" gives one part and is rejected,
            // as is any entry with more than one ':'.
            final String[] parts = hostAndPort.split(":");

            if (parts.length != 2)
            {
                m_logger.warn("unable to read '{}' due to invalid format; expected 'host:port'", hostAndPort);
                continue;
            }
            final int port;

            try
            {
                // The port is not trimmed, so "host: 80" fails to parse and is skipped.
                port = Integer.parseInt(parts[1]);
            }
            catch (final NumberFormatException nfe)
            {
                m_logger.warn("unable to read '{}' due to unparseable port", hostAndPort);
                continue;
            }

            // The id is the entry's position in the string, so skipped entries leave gaps in the
            // ids.
            final String id = Integer.toString(procId);

            final ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
                .id(id)
                .service(serviceInfo.getName())
                .host(parts[0])
                .port(StandardPort.PRIMARY, port)
                .port(StandardPort.STATUS, port)
                .build();

            accumulator.put(serviceInfo, instanceInfo);
        }
    }

    /**
     * Bridges to {@link IAppConfig} but eats any {@code NumberFormatException}.
     *
     * @param key a non-{@code null}, non-empty key.
     * @return if available and parseable, the associated value; {@code null} otherwise.
     */
    public Integer getIntegerProperty(final String key)
    {
        try
        {
            // An unparseable value is logged and treated as absent. Other exceptions propagate.
            return m_app.getProperty(key, Integer.class).orElse(null);
        }
        catch (final NumberFormatException nfe)
        {
            m_logger.warn("failed to parse {}", key, nfe);
        }
        return null;
    }

    /**
     * Bridges to {@link IAppConfig}.
     *
     * @param key a non-{@code null}, non-empty key.
     * @return the associated value; {@code false} if no such value exists.
     */
    public boolean getBooleanProperty(final String key)
    {
        // A missing value is treated as false.
        return m_app.getProperty(key, Boolean.class).orElse(false);
    }

    /**
     * Bridges to {@link IAppConfig}.
     *
     * @param key a non-{@code null}, non-empty key.
     * @return the associated value; {@code null} if no such value exists.
     */
    public String getStringProperty(final String key)
    {
        return m_app.getProperty(key, String.class).orElse(null);
    }
}
