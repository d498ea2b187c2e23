package com.elverel.service.discovery;

/**
 * Registers a service instance with a registry, and takes the registration back.
 */
public interface ServiceRegistryClient
{
    ServiceRegistrationResult register(ServiceRegistrationInfo registrationInfo);

    void unregister(ServiceRegistrationId registrationId);
}
