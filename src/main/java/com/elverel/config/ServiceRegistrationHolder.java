package com.elverel.config;

import com.google.common.base.Preconditions;
import com.tableau.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistryClient;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A container for a service registration id whose lifecycle is tied to begin after
 * construction and to end before destruction.
 * <p/>
 * This class is thread safe.
 */
public final class ServiceRegistrationHolder {

  /**
   * Two modes: with a client it registers from the registration file; with a fixed info and id it
   * never registers or unregisters, and m_client stays null.
   */
  private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceRegistrationHolder.class);
  private final ServiceRegistryClient m_client;
  private ServiceRegistrationInfo m_info;
  private ServiceRegistrationId m_id;

  public static ServiceRegistrationHolder  createGenericHolder() {
      return createHolder("generic");
  }

  /**
   * The primary port is set to -1 and the id to "0:0"; getInfo and getId return these from
   * construction on.
   */
  public static ServiceRegistrationHolder createHolder(String service) {
    // Uses a fixed localhost host and a placeholder id; a holder built this way
    // never registers or unregisters anything.

    return new ServiceRegistrationHolder(new ServiceRegistrationInfo.Builder().
      host("localhost").
      service(service).
      port(StandardPort.PRIMARY, -1).build(), new ServiceRegistrationId(service, "0:0"));
  }

  /**
   * Constructs a new holder that registers and unregisters through the given client.
   *
   * @param client  The client.
   *
   * @throws java.lang.IllegalArgumentException   if {@code client} is {@code null}.
   */
  public ServiceRegistrationHolder(final ServiceRegistryClient client) {
    Preconditions.checkArgument(client != null, "client is null");
    m_client = client;
  }

  /**
   * Constructs a new holder that has a registration info and id but can never be destroyed by the
   * holder.
   *
   * @param info  The info.
   * @param id The id
   *
   * @throws java.lang.IllegalArgumentException   if {@code info} or {@code id} is {@code null}.
   */
  public ServiceRegistrationHolder(final ServiceRegistrationInfo info, final ServiceRegistrationId id) {
    Preconditions.checkArgument(info != null, "info is null");
    Preconditions.checkArgument(id != null, "id is null");
    m_id = id;
    m_info = info;
    m_client = null;
  }

  /**
   * Registers the client's service using the info read from the registration file.
   * This method MUST be called before any other method.
   *
   * @throws IllegalStateException if this method been called before.
   */
  @PostConstruct
  public synchronized void register() {

    if (m_client == null) {
      S_LOGGER.info("registration id was provided for this holder; skipping registration");
      return;
    }

    // A second register without an unregister in between fails here.
    Preconditions.checkState(m_id == null, "already registered");

    S_LOGGER.info("registering...");
    // The file location comes from the service.registration.directory system property.
    ServiceRegistrationInfoFile infoFile = new ServiceRegistrationInfoFile();
    m_info = infoFile.read();
    final ServiceRegistrationResult result = m_client.register(m_info);

    // The client's result replaces the info read from the file, so getInfo returns what was
    // actually registered, which may differ from the file.
    m_info = result.getServiceRegistrationInfo();
    m_id = result.getServiceRegistrationId();
  }

  /**
   * Unregisters the client's service. This method should
   * be called as part of the destruction of the container housing this holder.
   * <p/>
   * It is safe to call this method multiple times.
   */
  @PreDestroy
  public synchronized void unregister() {

    if (m_client == null) {
      S_LOGGER.info("registration id was provided for this holder; skipping unregistration");
      return;
    }

    // Returns early when never registered or already unregistered, so repeated calls are harmless.
    if (m_id == null) {
      return;
    }

    S_LOGGER.info("unregistering...");
    m_client.unregister(m_id);
    // Clearing both fields makes the getters throw again and allows a later register.
    m_info = null;
    m_id = null;
  }

  /**
   * Gets the client's summary of its registration, if it is currently registered.
   *
   * @return  The current registration.
   *
   * @throws  IllegalStateException if this holder is not currently registered.
   */
  public ServiceRegistrationInfo getInfo() {
    Preconditions.checkState(m_id != null, "not registered");

    return m_info;
  }

  /**
   * Gets the client's current registration id, if it is currently registered.
   *
   * @return  The current registration id, not {@code null}.
   *
   * @throws  IllegalStateException if this holder is not currently registered.
   */
  public ServiceRegistrationId getId() {
    Preconditions.checkState(m_id != null, "not registered");

    return m_id;
  }
}
