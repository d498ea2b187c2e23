/*
 * Builds a service-discovery view from configuration properties instead of from live
 * registrations. doFetch walks every ComponentConfiguration value and skips a fixed set. It sends
 * each remaining value either to a dedicated reader in this class or to a generic helper reader
 * chosen by config type, and all readers append to one ListMultimap keyed by ServiceInfo. Per-host
 * readers pair each host from the helper's host list with "worker<N>." properties, where N is that
 * host's position in the list. Registration only succeeds when an equivalent instance already
 * appears in the fetched view, and cluster controller instances are added last, only when
 * ha2.enabled is set.
 */
package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceDiscoveryUtils;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Registry whose contents come entirely from properties read through m_helper; nothing is cached
 * here, so each doFetch call reads the configuration again.
 */
public class LegacyServiceRegistry extends ServiceRegistry
{
    /**
     * A null config fails with IllegalArgumentException before the helper is built; the helper is
     * handed the inherited logger, so it logs through the same logger as this class.
     */
    public LegacyServiceRegistry(IAppConfig app)
    {
        Preconditions.checkArgument(app != null, "app is null");

        m_helper = new LegacyServiceHelper(app, getLogger());
    }

    /**
     * Records nothing: it fetches the whole configured view and searches the instances under the
     * registration's service name for one that ServiceDiscoveryUtils.equivalent accepts.
     */
    @Override
    protected ServiceRegistrationResult doRegister(
            ServiceRegistrationInfo registrationInfo)
    {
        // ListMultimap.get returns an empty list for an unknown service, so an unconfigured
        // service gives an empty stream and ends in the exception below; with several equivalent
        // instances, findAny may return any one of them.
        Optional<ServiceInstanceInfo> matchingInfo = doFetch()
                .get(new ServiceInfo(registrationInfo.getService())).stream()
                .filter(instanceInfo -> ServiceDiscoveryUtils.equivalent(instanceInfo,
                        registrationInfo))
                .findAny();
        if (!matchingInfo.isPresent())
        {
            throw new IllegalStateException(
                    "No service instance found for the registration info.");
        }
        // The id comes from the matched configured instance, not from the registration info, e.g.
        // "1:0" for a data engine process when ha2.enabled is set.
        ServiceRegistrationId registrationId = new ServiceRegistrationId(
                matchingInfo.get().getService(), matchingInfo.get().getId());
        return new ServiceRegistrationResult(registrationInfo, registrationId);
    }

    /**
     * Because registrations are never stored, there is nothing to remove; later fetches still
     * return the configured instance.
     */
    @Override
    protected void doUnregister(ServiceRegistrationId registrationId)
    {
        // Nothing to do for legacy
    }

    @Override
    protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch()
    {
        // A new ArrayListMultimap on each call, so results never carry over between fetches; it
        // keeps insertion order per key and allows duplicate entries.
        ListMultimap<ServiceInfo, ServiceInstanceInfo> result = ArrayListMultimap.create();
        // Hosts are read once and shared by every reader, so worker index N refers to the same
        // host for all components in one fetch.
        List<String> hosts = m_helper.readHosts();

        for (ComponentConfiguration componentConfiguration : ComponentConfiguration.values())
        {
            // HYPER is skipped only when features.HyperOnServer is false; every other component
            // listed here is always skipped.
            if ((componentConfiguration == ComponentConfiguration.HYPER &&
                    !m_helper.getBooleanProperty("features.HyperOnServer")) ||
                    componentConfiguration == ComponentConfiguration.FILESTORE ||
                    componentConfiguration == ComponentConfiguration.PGSQL ||
                    componentConfiguration == ComponentConfiguration.PGSQL0 ||
                    componentConfiguration == ComponentConfiguration.PGSQL1 ||
                    componentConfiguration == ComponentConfiguration.DATAENGINE0_HA1 ||
                    componentConfiguration == ComponentConfiguration.DATAENGINE1_HA1 ||
                    componentConfiguration == ComponentConfiguration.DATAENGINE_HA1)
            {
                continue;
            }

            // These components need their own readers; all others fall through to the generic
            // helper readers chosen by config type.
            if (componentConfiguration == ComponentConfiguration.DATAENGINE)
            {
                readDataengineService(componentConfiguration, hosts, result);
            }
            else if (componentConfiguration == ComponentConfiguration.CACHESERVER)
            {
                readCacheService(componentConfiguration, hosts, result);
            }
            else if (componentConfiguration == ComponentConfiguration.REQUESTROUTER)
            {
                readRequestRouterService(componentConfiguration, hosts, result);
            }
            else if (componentConfiguration == ComponentConfiguration.VIZHUB)
            {
                readVizhubService(componentConfiguration, hosts, result);
            }
            else if (componentConfiguration == ComponentConfiguration.ZOOKEEPER)
            {
                readZookeeperService(componentConfiguration, hosts, result);
            }
            else if (componentConfiguration == ComponentConfiguration.HAAS)
            {
                // The haas reader takes no componentConfiguration and uses the fixed service name
                // "haas".
                readHaasService(hosts, result);
            }
            else
            {
                switch (componentConfiguration.getConfigType())
                {
                case PROCS:
                    m_helper.readProcService(componentConfiguration, hosts, result);
                    break;
                case ENABLED:
                    m_helper.readEnabledService(componentConfiguration, hosts, result);
                    break;
                case MICROSERVICE:
                    m_helper.readMicroservice(componentConfiguration, hosts, result);
                    break;
                default:
                    // An unrecognised config type only logs a warning; that component contributes
                    // no instances.
                    getLogger().warn("don't know how to handle {}", componentConfiguration);
                    break;
                }
            }
        }

        // The cluster controller has no ComponentConfiguration value, so it is read after the
        // loop.
        readClusterControllerService(hosts, result);

        getLogger().debug("service information: {}", result);

        return result;
    }

    /**
     * Reads the host list fresh from configuration on each call, the same list doFetch uses.
     */
    public List<String> determineHosts()
    {
        return m_helper.readHosts();
    }

    private void readDataengineService(ComponentConfiguration componentConfiguration,
            List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        // With ha2.enabled, data engine instances are read per worker and the single-host lookup
        // below is not used.
        if (m_helper.getBooleanProperty("ha2.enabled"))
        {
            readDataengineHA2Service(componentConfiguration, hosts, accumulator);
            return;
        }

        // The host is taken from the dataengine properties if present, otherwise
        // from the vizqlserver extract connection properties.
        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);

        boolean usingVizqlserverValues = false;
        
        // Precedence is dataengine0.host, then dataengine.host, then the vizqlserver extract
        // server; an empty string counts as missing at each step.
        String host = m_helper.getStringProperty("dataengine0.host");
        if (Strings.isNullOrEmpty(host))
        {
            host = m_helper.getStringProperty("dataengine.host");
        }

        if (Strings.isNullOrEmpty(host))
        {
            host = m_helper.getStringProperty("vizqlserver.extract.connection.server");
            usingVizqlserverValues = true;
        }

        // With no host from any source, nothing is added for the data engine.
        if (Strings.isNullOrEmpty(host))
        {
            getLogger().debug(
                    "unable to read '{}' due to missing information; need to specify either " +
                            "'dataengine.host', 'dataengine0.host', or " +
                            "'vizqlserver.extract.connection.server'", serviceInfo.getName());
            return;
        }
        
        Integer basePort;
        // The base port comes from the same group of properties as the host.
        if (usingVizqlserverValues)
        {
            // When the host came from dataengine.host, the port is still read from
            // dataengine0.port, not from a dataengine.port property.
            basePort = m_helper.getIntegerProperty("vizqlserver.extract.connection.port");
        }
        else
        {
            basePort = m_helper.getIntegerProperty("dataengine0.port");
        }

        // Both missing values are logged before returning, so one fetch reports a missing port and
        // a missing proc count together.
        if (basePort == null)
        {
            if (usingVizqlserverValues)
            {
                getLogger().warn("unable to read '{}' due to missing 'vizqlserver.extract.connection.port' information",
                        serviceInfo.getName());
            }
            else
            {
                getLogger().warn("unable to read '{}' due to missing 'dataengine0.port' information",
                     serviceInfo.getName());
            }
        }
        
        // The proc count always comes from dataengine0.procs, whichever source supplied the host
        // and port.
        Integer numProcs = m_helper.getIntegerProperty("dataengine0.procs");

        if (numProcs == null)
        {
            getLogger().warn("unable to read '{}' due to missing 'dataengine0.procs' information",
                    serviceInfo.getName());
        }

        if (basePort == null || numProcs == null)
        {
            return;
        }

        // All processes share the one host and use consecutive ports: base port 27042 with 2 procs
        // gives ids "0" and "1" on ports 27042 and 27043. A zero or negative count adds nothing.
        for (int procId = 0; procId < numProcs; procId++)
        {
            String id = Integer.toString(procId);
            int port = basePort + procId;

            ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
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
     * Each host's proc count comes from worker<N>.<configName>.procs, and all workers share the
     * base port from dataengine.port. Example: hosts [a, b] with worker1 procs 2 and port 8000
     * give ids "1:0" and "1:1" on host b, at ports 8000 and 8001.
     */
    private void readDataengineHA2Service(ComponentConfiguration componentConfiguration,
            List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);

        Integer basePort = m_helper.getIntegerProperty("dataengine.port");

        int workerId = 0;
        for (String host : hosts)
        {
            // The index is advanced before any skip, so a host without procs still uses up its
            // worker number and later hosts keep their positions.
            int curWorkerId = workerId++;
            String prefix = "worker" + curWorkerId + "." + componentConfiguration.getConfigName();

            Integer numProcs = m_helper.getIntegerProperty(prefix + ".procs");

            if (numProcs == null)
            {
                getLogger().debug("unable to read '{}' due to missing 'procs' information", prefix);
                continue;
            }

            // The shared port is checked per host after procs, so a missing dataengine.port logs
            // one warning for each host that has procs.
            if (basePort == null)
            {
                getLogger().warn("unable to read '{}' due to missing 'dataengine.port' information", prefix);
                continue;
            }

            for (int procId = 0; procId < numProcs; procId++)
            {
                String id = curWorkerId + ":" + procId;
                int port = basePort + procId;

                ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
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

    private void readCacheService(ComponentConfiguration componentConfiguration,
            List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        // A non-empty cacheserver.hosts replaces the cluster host list with a connection string
        // for this component.
        String customHosts = m_helper.getStringProperty("cacheserver.hosts");

        if (Strings.isNullOrEmpty(customHosts))
        {
            m_helper.readProcService(componentConfiguration, hosts, accumulator);
        }
        else
        {
            m_helper.readConnectionStringService(componentConfiguration, customHosts, accumulator);
        }
    }

    private void readZookeeperService(ComponentConfiguration componentConfiguration,
            List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);

        // Both leader ports are required before any instance is added, so a missing one leaves
        // zookeeper out of the result entirely.
        Integer leaderPort = m_helper.getIntegerProperty("zookeeper.config.leaderPort");
        Integer leaderElectPort = m_helper.getIntegerProperty("zookeeper.config.leaderElectPort");

        if (leaderPort == null)
        {
            getLogger().debug("unable to read 'zookeeper' due to missing 'zookeeper.config.leaderPort' information");
        }

        if (leaderElectPort == null)
        {
            getLogger().debug("unable to read 'zookeeper' due to missing 'zookeeper.config.leaderElectPort' information");
        }

        if (leaderPort == null || leaderElectPort == null)
        {
            return;
        }

        // A non-empty coordinationservice.hosts overrides the cluster host list, in the same way
        // as the cache server.
        String customHosts = m_helper.getStringProperty("coordinationservice.hosts");

        if (Strings.isNullOrEmpty(customHosts))
        {
            m_helper.readProcService(componentConfiguration, hosts, accumulator);
        }
        else
        {
            m_helper.readConnectionStringService(componentConfiguration, customHosts, accumulator);
        }

        // The helper's instances are read back so that leader ports can be added to each one.
        List<ServiceInstanceInfo> foundInstances = accumulator.get(serviceInfo);

        if (foundInstances == null || foundInstances.isEmpty())
        {
            return;
        }

        ListMultimap<String, ServiceInstanceInfo> byHost = ArrayListMultimap.create();
        // LinkedHashSet keeps hosts in first-seen order, so the rebuilt instances keep the
        // helper's host order.
        Set<String> hostOrdering = new LinkedHashSet<>();

        // The instances are copied into byHost first, because the list from get is a live view
        // that removeAll below empties.
        foundInstances.forEach(instance -> {
            byHost.put(instance.getHost(), instance);
            hostOrdering.add(instance.getHost());
        });

        // The originals are removed so each instance appears once, with its leader ports, rather
        // than twice.
        accumulator.removeAll(serviceInfo);

        for (String host : hostOrdering)
        {
            List<ServiceInstanceInfo> hostInstances = byHost.get(host);

            // The offset restarts on each host. With leader 2888 and leaderElect 3888, two
            // instances on one host get 2888/3888 and 2889/3889, and the first instance on another
            // host gets 2888/3888 again.
            int procNum = 0;
            for (ServiceInstanceInfo hostInstance : hostInstances)
            {
                // The builder starts from the helper-built instance, and the two named ports are
                // set on top of it.
                ServiceInstanceInfo.Builder builder = new ServiceInstanceInfo.Builder(hostInstance);

                builder.port("leader", leaderPort + procNum);
                builder.port("leaderElect", leaderElectPort + procNum);

                ServiceInstanceInfo newInstance = builder.build();
                accumulator.put(serviceInfo, newInstance);
                procNum++;
            }
        }
    }

    private void readClusterControllerService(List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        // Cluster controllers are only listed when ha2.enabled is set.
        if (!m_helper.getBooleanProperty("ha2.enabled"))
        {
            return;
        }

        Integer statusPort = m_helper.getIntegerProperty("cluster.status.port");
        Integer storagePort = m_helper.getIntegerProperty("cluster.storage.port");

        if (statusPort == null)
        {
            getLogger().debug("unable to read 'clustercontroller' due to missing 'cluster.status.port' information");
        }

        if (storagePort == null)
        {
            getLogger().debug("unable to read 'clustercontroller' due to missing 'cluster.storage.port' information");
        }

        // Both ports must be present, or no host gets a cluster controller.
        if (statusPort == null || storagePort == null)
        {
            return;
        }

        ServiceInfo serviceInfo = new ServiceInfo("clustercontroller");

        int workerId = 0;
        // One instance per host with ids "0", "1", …; every host gets the same status and storage
        // ports, and the storage port uses the named key "storage".
        for (String host : hosts)
        {
            String id = Integer.toString(workerId);

            ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
                    .id(id)
                    .service(serviceInfo.getName())
                    .host(host)
                    .port(StandardPort.PRIMARY, statusPort)
                    .port(StandardPort.STATUS, statusPort)
                    .port("storage", storagePort)
                    .build();

            accumulator.put(serviceInfo, instanceInfo);

            ++workerId;
        }

    }

    /**
     * Reads per-worker ports from worker<N>.haas.port and worker<N>.haas.grpc.port. A missing
     * primary port means no haas on that host and is only logged at debug level. A primary port
     * without a gRPC port is logged as an error, and both cases skip the host.
     */
    private void readHaasService(List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        getLogger().info("readHaasService");
        ServiceInfo serviceInfo = new ServiceInfo("haas");

        int workerId = 0;
        for (String host : hosts)
        {
            // Post-increment before the checks, so skipped hosts still use up their worker index.
            int curWorkerId = workerId++;
            String id = Integer.toString(curWorkerId);

            Integer primaryPort = m_helper.getIntegerProperty("worker" + curWorkerId + ".haas.port");
            Integer grpcPort = m_helper.getIntegerProperty("worker" + curWorkerId + ".haas.grpc.port");

            if (primaryPort == null)
            {
                getLogger().debug("no 'haas' on host '{}' because of missing 'haas.port' information", host);
                continue;
            }

            if (grpcPort == null)
            {
                getLogger().error("haas.port is present but haas.grpc.port is missing on host '{}'", host);
                continue;
            }

            ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
                    .id(id)
                    .service(serviceInfo.getName())
                    .host(host)
                    .port(StandardPort.PRIMARY, primaryPort)
                    .port(StandardPort.STATUS, primaryPort)
                    .port(StandardPort.GRPC, grpcPort)
                    .build();

            accumulator.put(serviceInfo, instanceInfo);

            getLogger().info("readHaasService: added instance");
        }
    }

    private void readVizhubService(ComponentConfiguration componentConfiguration,
            List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        // Unless public.enabled is set, no vizhub instances are listed at all.
        if (!m_helper.getBooleanProperty("public.enabled"))
        {
            return;
        }

        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);

        int workerId = 0;
        for (String host : hosts)
        {
            int curWorkerId = workerId++;

            String prefix = "worker" + curWorkerId + "." + componentConfiguration.getConfigName();

            // Each host's port is read from worker<N>.<configName>.port; a host without one is
            // skipped with a warning, and the index still advances.
            Integer port = m_helper.getIntegerProperty(prefix + ".port");

            if (port == null)
            {
                getLogger().warn("unable to read '{}' due to missing 'port' information", prefix);
                continue;
            }

            ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
                    .id(Integer.toString(curWorkerId))
                    .service(serviceInfo.getName())
                    .host(host)
                    .port(StandardPort.PRIMARY, port)
                    .port(StandardPort.STATUS, port)
                    .build();

            accumulator.put(serviceInfo, instanceInfo);
        }

    }

    /**
     * A worker gets a request router instance only when its gateway is not enabled and it runs
     * vizportal or vizqlserver. Example: worker0 with gateway disabled and 2 vizportal procs gets
     * instance "0" on the gateway's configured port.
     */
    private void readRequestRouterService(ComponentConfiguration componentConfiguration,
            List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator)
    {
        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);

        int workerId = 0;
        for (String host : hosts)
        {
            int curWorkerId = workerId++;

            String gatewayPrefix = "worker" + curWorkerId + "." + ComponentConfiguration.GATEWAY.getConfigName();

            boolean gatewayEnabled = m_helper.getBooleanProperty(gatewayPrefix + ".enabled");

            Integer vizportalProcs = m_helper.getIntegerProperty(
                    "worker" + curWorkerId + "." + ComponentConfiguration.VIZPORTAL.getConfigName() +
                            ".procs");

            // vizportal and vizqlserver count as enabled on a worker when they have a
            // positive number of procs.
            boolean vizportalEnabled = vizportalProcs != null && vizportalProcs > 0;

            Integer vizqlserverProcs = m_helper.getIntegerProperty(
                    "worker" + curWorkerId + "." +
                            ComponentConfiguration.VIZQLSERVER.getConfigName() +
                            ".procs");
            boolean vizqlserverEnabled = vizqlserverProcs != null && vizqlserverProcs > 0;

            // A worker whose gateway is enabled, or that runs neither vizportal nor vizqlserver,
            // adds nothing here.
            if (!gatewayEnabled && (vizportalEnabled || vizqlserverEnabled))
            {
                // The port is still read from the gateway's property even though the gateway
                // itself is disabled on this worker.
                Integer port = m_helper.getIntegerProperty(gatewayPrefix + ".port");

                if (port == null)
                {
                    getLogger().warn("unable to read {} via '{}' due to missing 'port' information",
                            serviceInfo.getName(), gatewayPrefix);
                    continue;
                }

                ServiceInstanceInfo instanceInfo = new ServiceInstanceInfo.Builder()
                        .id(Integer.toString(curWorkerId))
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
     * A single helper, created in the constructor, performs every property and host read for this
     * registry.
     */
    private final LegacyServiceHelper m_helper;
}
