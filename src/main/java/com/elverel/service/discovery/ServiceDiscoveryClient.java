package com.elverel.service.discovery;

import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds service instances through the registries that answer for each service.
 */
public class ServiceDiscoveryClient
{
    /** The registries that answer for one service each. */
    private final Map<String, ServiceRegistry> m_registries = new ConcurrentHashMap<>();

    /** The registry that answers for every service that has no registry of its own. */
    private volatile ServiceRegistry m_defaultRegistry;

    /**
     * Makes {@code registry} answer for {@code service}.
     *
     * @param registry a non-{@code null} instance.
     * @param service the service; {@code null} for every service that has no registry of its own.
     */
    public void register(final ServiceRegistry registry, final String service)
    {
        if (service == null)
        {
            m_defaultRegistry = registry;
        }
        else
        {
            m_registries.put(service, registry);
        }
    }

    /**
     * Makes every registered registry fetch.
     *
     * @param async {@code false} to fetch in the calling thread, before this returns.
     */
    public void refresh(final boolean async)
    {
        if (async)
        {
            CompletableFuture.runAsync(this::fetchAll);
        }
        else
        {
            fetchAll();
        }
    }

    /** @return every service that the registries' last fetches hold. */
    public Set<ServiceInfo> findServices()
    {
        final Set<ServiceInfo> services = new LinkedHashSet<>();
        registries().forEach(registry -> services.addAll(registry.getServices().keySet()));
        return services;
    }

    /** @return the instances of {@code service} from the registry that answers for it. */
    public List<ServiceInstanceInfo> findInstances(final String service)
    {
        final ServiceRegistry registry = m_registries.getOrDefault(service, m_defaultRegistry);
        return registry == null ? List.of() : registry.getServices().get(new ServiceInfo(service));
    }

    private Set<ServiceRegistry> registries()
    {
        final Set<ServiceRegistry> registries = new LinkedHashSet<>();
        if (m_defaultRegistry != null)
        {
            registries.add(m_defaultRegistry);
        }
        registries.addAll(m_registries.values());
        return registries;
    }

    private void fetchAll()
    {
        registries().forEach(ServiceRegistry::fetch);
    }
}
