package com.elverel.service.discovery;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A source of service instances that services can also register with. {@link #fetch()} reads the
 * instances and keeps them as the registry's current services.
 */
public abstract class ServiceRegistry implements ServiceRegistryClient
{
    /** Ready inside subclass constructors. */
    private final Logger m_logger = LoggerFactory.getLogger(getClass());

    private volatile ListMultimap<ServiceInfo, ServiceInstanceInfo> m_services = ImmutableListMultimap.of();

    protected Logger getLogger()
    {
        return m_logger;
    }

    /** Reads the instances and keeps them as the current services. */
    public void fetch()
    {
        m_services = ImmutableListMultimap.copyOf(doFetch());
    }

    /** @return what the last {@link #fetch()} kept; empty before the first. */
    public ListMultimap<ServiceInfo, ServiceInstanceInfo> getServices()
    {
        return m_services;
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    @Override // From ServiceRegistryClient
    public ServiceRegistrationResult register(final ServiceRegistrationInfo registrationInfo)
    {
        return doRegister(registrationInfo);
    }

    @Override // From ServiceRegistryClient
    public void unregister(final ServiceRegistrationId registrationId)
    {
        doUnregister(registrationId);
    }

    protected abstract ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch();

    protected abstract ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo);

    protected abstract void doUnregister(ServiceRegistrationId registrationId);
}
