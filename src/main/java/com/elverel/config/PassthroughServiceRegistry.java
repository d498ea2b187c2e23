/*
 * Acts as a ServiceRegistry that never contacts a discovery service itself; it reads service
 * instances and node-to-hostname mappings from a registry info file that something else keeps up
 * to date. start() hands a runnable to the executor, and that runnable either watches the file's
 * directory for create and modify events or polls about once a second, calling the registry's
 * fetch() when the file may have changed. stop() clears the m_running flag that the runnable
 * shares, which ends its loop. doFetch parses the file into a multimap keyed by service and
 * refreshes the node-id-to-hostname map. doRegister then uses that map to replace "localhost" with
 * this node's canonical name before looking up the matching instance already listed in the file.
 */
package com.elverel.config;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceDiscoveryUtils;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special types of ServiceRegistry implementation that does not actually register with the
 * service discovery service; instead it counts on the service discovery agent to have been started
 * elsewhere and the sever writes the service registration info and canonical host name mapping
 * to a shared file that it can  read from.
 */
public class PassthroughServiceRegistry extends ServiceRegistry {
  private static final Logger LOGGER = LoggerFactory.getLogger(PassthroughServiceRegistry.class);
  /**
   * Used by both monitors: the poller sleeps this long between fetches and the watcher waits at
   * most this long for an event, so a cleared running flag is noticed within about a second.
   */
  private static final int POLLING_TIMEOUT_MS = 1000;
  private final ServiceRegistryInfoFile m_serviceRegistryInfoFile;
  /**
   * Replaced on each successful read in doFetch and read by doRegister; starts empty and is reset
   * to empty when read() yields no content.
   */
  private Map<String, String> m_nodeIdToCanonicalHostnameMap = Collections.EMPTY_MAP;
  /**
   * Shared with the watcher runnable: start sets it, stop clears it, and the poller or watcher
   * loop exits at its next check.
   */
  private final AtomicBoolean m_running = new AtomicBoolean(false);
  private final Executor m_executor;
  private final String m_nodeId;



  public enum MonitorType {
    EVENT("event"), POLL("poll");

    private final String m_value;

    MonitorType(String value) {
      m_value = value;
    }

    @Override
    public String toString() {
      return m_value;
    }
  }

  /**
   * System property that picks the monitor; isEvent compares its value against MonitorType
   * strings.
   */
  public static final String PASSTHROUGH_SERVICE_REGISTRY_MONITOR_TYPE =
      "passthrough_service_registry_monitor_type";

  /**
   * Regular constructor sets up a single threaded executor that will run the watcher
   * thread
   * @param serviceRegistryInfoFile
   */
  public PassthroughServiceRegistry(ServiceRegistryInfoFile serviceRegistryInfoFile,
                                    String nodeId) {
    this(serviceRegistryInfoFile, nodeId,
      new PassthroughServiceRegistryExecutor("passthroughStoreRegistry-watcher"));
  }

  /**
   * The two-argument constructor passes a PassthroughServiceRegistryExecutor here; any other
   * Executor decides where the watcher runs.
   */
  public PassthroughServiceRegistry(ServiceRegistryInfoFile serviceRegistryInfoFile,
                                    String nodeId, Executor executor) {
    m_serviceRegistryInfoFile = serviceRegistryInfoFile;
    m_nodeId = nodeId;
    m_executor = executor;
  }


  @PostConstruct
  public void start() {
    // compareAndSet lets only one caller launch a watcher per start/stop cycle; after stop, a
    // later start launches a new one.
    if(!m_running.compareAndSet(false, true)) {
      return; // already started
    }


    LOGGER.info("Starting... registry Information will be read from {}",
        m_serviceRegistryInfoFile.getPath());

    m_executor.execute(new RegistryWatcherRunnable(this, m_serviceRegistryInfoFile, m_running));
    LOGGER.info("Started");
  }

  @PreDestroy
  public void stop() {
    // Only clears the flag; the background loop is not interrupted and stops at its next check.
    if(!m_running.compareAndSet(true, false)) {
      // already stopped
      return;
    }
    LOGGER.info("Stopping...");
  }


  protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo) {
    // Runs first so that the hostname map read below reflects the current file contents.
    ListMultimap<ServiceInfo, ServiceInstanceInfo>  infoListMultimap = doFetch();

    // Example: node id "nodeA" mapped to "hostA" turns a registration for host "localhost" into
    // one for "hostA"; an empty, missing or "localhost" mapping leaves the host unchanged.
    if ("localhost".equals(registrationInfo.getHost())) {
      String canonicalName = m_nodeIdToCanonicalHostnameMap.get(m_nodeId);
      if (StringUtils.isNotEmpty(canonicalName) && !StringUtils.equals("localhost", canonicalName)) {
        LOGGER.info("Registering service {} with host {}; replacing with new canonical hostname {}",
                    registrationInfo, "localhost", canonicalName);
        ServiceRegistrationInfo.Builder bldr =
          new ServiceRegistrationInfo.Builder().copyOf(registrationInfo);

        bldr.host(canonicalName);
        registrationInfo = bldr.build();
      }
    }
    // The lambda below needs an effectively final variable, and registrationInfo may have been
    // reassigned above.
    final ServiceRegistrationInfo finalRegistrationInfo = registrationInfo;



    ServiceInfo serviceInfo = new ServiceInfo(registrationInfo.getService());



    // Searches only instances filed under this service name and takes any one that
    // ServiceDiscoveryUtils reports as equivalent to the possibly rewritten info; with several
    // matches, which one is returned is not fixed.
    Optional<ServiceInstanceInfo> matchingInfo =
      infoListMultimap.get(serviceInfo).stream().filter((instanceInfo) -> ServiceDiscoveryUtils.
                                      equivalentViaServiceHostAndStatusPort(instanceInfo,
                                      finalRegistrationInfo)).findAny();
    // Registration never creates an entry, so an instance absent from the file, or a file that
    // could not be read, fails here.
    if(!matchingInfo.isPresent()) {
      throw new IllegalStateException(String.format(
          "No matching service instance found for the registration info %s on host %s status port %d.",
          registrationInfo.getService(), registrationInfo.getHost(),
          registrationInfo.getPort(StandardPort.STATUS)));
    }

    // The id comes from the file's instance, not from the request.
    ServiceRegistrationId registrationId =
        new ServiceRegistrationId(matchingInfo.get().getService(), matchingInfo.get().getId());
    return new ServiceRegistrationResult(finalRegistrationInfo, registrationId);

  }

  /**
   * Nothing to remove, because doRegister only looks up an instance the file already lists.
   */
  protected void doUnregister(ServiceRegistrationId registrationId) {
    // nothing
  }

  @SuppressWarnings("PMD.AvoidCatchingGenericException")
  protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch() {

    ListMultimap<ServiceInfo, ServiceInstanceInfo>  multiMap = ArrayListMultimap.create();
    ServiceRegistryFileContent holder;
    try {
      holder = m_serviceRegistryInfoFile.read();
    }
    //The file may be missing or only partly written. In that case
    //we bail with an empty result and keep the old hostname map.
    catch (Exception e) {
      LOGGER.warn("Could not fetch ServiceRegistryFileContent from {}. " +
        "This may be normal if the file hasn't been written yet: {}",
        m_serviceRegistryInfoFile.getPath(), e.getMessage());
      return multiMap;
    }

    // A null result from read() resets the hostname map to empty.
    if (holder != null) {
      m_nodeIdToCanonicalHostnameMap= holder.getNodeIdToCanonicalHostNameMap();
      // A file without an instance list still updates the hostname map but yields an empty
      // multimap.
      if(holder.getServiceInstanceInfoList() != null) {
        holder.getServiceInstanceInfoList()
          .stream()
          .forEach(serviceInstanceInfo ->
            multiMap.put(new ServiceInfo(serviceInstanceInfo.getService()), serviceInstanceInfo));
      }
    } else {
      m_nodeIdToCanonicalHostnameMap = Collections.EMPTY_MAP;
    }
    return multiMap;
  }

  /**
   * Runnable that watches (or polls) the registry info file and makes the
   * service registry fetch again when it changes.
   */
  public static class RegistryWatcherRunnable implements Runnable {
    ServiceRegistryInfoFile m_servFile;
    AtomicBoolean m_running;
    ServiceRegistry m_serviceRegistry;

    public RegistryWatcherRunnable(ServiceRegistry serviceRegistry,
                                  ServiceRegistryInfoFile servFile,
                                  AtomicBoolean running) {
      m_servFile = servFile;
      m_running = running;
      m_serviceRegistry = serviceRegistry;
    }


    @Override
    public void run() {
      if(isEvent()) {
        watcher();
      }
      else {
        poller();
      }
    }

    private boolean isEvent() {

      String type = System.getProperty(PASSTHROUGH_SERVICE_REGISTRY_MONITOR_TYPE,
                                       MonitorType.EVENT.toString());
      LOGGER.info("Using {} with {}", PASSTHROUGH_SERVICE_REGISTRY_MONITOR_TYPE,
          type);
      // Any value other than exactly "event" selects polling, including "EVENT" in a different
      // case.
      return type.equals(MonitorType.EVENT.toString());
    }

    private void poller() {
      while (m_running.get()) {
        m_serviceRegistry.fetch();

        try {
          Thread.sleep(POLLING_TIMEOUT_MS);
        }
        catch(InterruptedException ex) {
          // An interrupt only cuts this sleep short; the loop goes on while the running flag is
          // set.
          LOGGER.warn("Stopped by exception", ex);
          // no more waiting
        }
      }
    }




    @SuppressWarnings("unchecked")
    private void watcher() {
      // A WatchService registers directories, so the whole directory is watched and events are
      // filtered by file below; try-with-resources closes the service on every exit.
      try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
        // for register we care about events...
        m_servFile.getDirectory().register(watchService,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY);

        while (m_running.get()) {
          WatchKey key;
          try {
            // wait for a key to be available
            // we should do this within a timeout because otherwise
            // this block could wait indefinitely if there is no event dropped
            // rather than being signalled

            key = watchService.poll(POLLING_TIMEOUT_MS, TimeUnit.MILLISECONDS);
          }
          catch(InterruptedException ex) {
            LOGGER.warn("Stopped by exception", ex);
            // no more waiting
            return;
          }

          // A null key means the timeout passed with no event, and the loop just re-checks the
          // running flag.
          if (key != null) {

            for(WatchEvent<?> event: key.pollEvents()) {
              try {
                WatchEvent.Kind<?> kind = event.kind();

                // events were lost; nothing to resolve
                if(kind == StandardWatchEventKinds.OVERFLOW) {
                  continue;
                }

                WatchEvent<Path> ev = (WatchEvent<Path>)event;
                /*
                 * The filename is the
                 * context of the event.
                 */

                final Path changedFile = ev.context();
                // Turns the bare file name from the event into a path that can be compared with
                // the registry file's path.
                final Path resolved = m_servFile.getDirectory().resolve(changedFile);

                LOGGER.debug("Got WatchEvent {} for {}", kind, changedFile);

                Path path = m_servFile.getPath();
                // An IOException from this comparison falls into the per-event catch below, so one
                // bad event does not end the loop.
                if(Files.isSameFile(resolved, path)) {
                  LOGGER.info("Fetching data from file {}", changedFile);
                  m_serviceRegistry.fetch();
                }

              }
              catch(Exception ex) {
                LOGGER.warn("Exception processing watch event", ex);
              }
            }

            // Re-arms the key; without it the directory would deliver no further events.
            key.reset();

          }
        }
        LOGGER.info("Watcher thread stopping due to flag");
      }
      catch(ClosedWatchServiceException ex) {
        LOGGER.warn("Stopped by exception", ex);
        // done
      }
      catch(IOException ioe) {
        // Covers failures creating the service or registering the directory; the runnable then
        // ends and fetches no more.
        LOGGER.warn("Got error trying to watch file", ioe);
      }
    }

  }


  /**
   * very simple executor that just runs with thread name
   * as specified on the constructor (with a suffix).
   * this is an implementation of the Executor interface.
   */
  public static class PassthroughServiceRegistryExecutor implements Executor {
    String m_threadName;

    public PassthroughServiceRegistryExecutor(String name) {
        m_threadName = name;
    }

    public void execute(Runnable command) {
      Thread thread = new Thread(command);
      // Example: base name "passthroughStoreRegistry-watcher" and thread id 17 give
      // "passthroughStoreRegistry-watcher-17".
      String threadNameWithId = String.format("%s-%d", m_threadName, thread.getId());
      thread.setName(threadNameWithId);
      // A daemon thread does not keep the JVM running at shutdown.
      thread.setDaemon(true);
      thread.start();
    }
  }
}
