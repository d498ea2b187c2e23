/*
 * Pairs the info that was registered with the id it was given; both are stored as passed, without
 * null checks.
 */
package com.elverel.service.discovery;

/**
 * What a registration gives back: the info that was registered and its id.
 */
public final class ServiceRegistrationResult
{
    private final ServiceRegistrationInfo m_serviceRegistrationInfo;
    private final ServiceRegistrationId m_serviceRegistrationId;

    /**
     * The id may carry a different service than the info, since nothing here checks that they
     * agree.
     */
    public ServiceRegistrationResult(final ServiceRegistrationInfo serviceRegistrationInfo,
                                     final ServiceRegistrationId serviceRegistrationId)
    {
        m_serviceRegistrationInfo = serviceRegistrationInfo;
        m_serviceRegistrationId = serviceRegistrationId;
    }

    public ServiceRegistrationInfo getServiceRegistrationInfo()
    {
        return m_serviceRegistrationInfo;
    }

    public ServiceRegistrationId getServiceRegistrationId()
    {
        return m_serviceRegistrationId;
    }
}
