package com.elverel.service.discovery;

/**
 * Identifies a registration: the service and the id of the instance it was matched to.
 */
public final class ServiceRegistrationId
{
    private final String m_service;
    private final String m_id;

    public ServiceRegistrationId(final String service, final String id)
    {
        m_service = service;
        m_id = id;
    }

    public String getService()
    {
        return m_service;
    }

    public String getId()
    {
        return m_id;
    }
}
