package com.elverel.service.discovery;

import com.google.common.collect.ListMultimap;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Matches registrations to instances, and turns instances into plain maps.
 */
public final class ServiceDiscoveryUtils
{
    /**
     * @return {@code true} when both have the same service and host, and every port that the
     * registration names has that number on the instance.
     */
    public static boolean equivalent(final ServiceInstanceInfo instanceInfo,
                                     final ServiceRegistrationInfo registrationInfo)
    {
        return sameServiceAndHost(instanceInfo, registrationInfo)
            && registrationInfo.getPorts().entrySet().stream()
                   .allMatch(port -> Objects.equals(instanceInfo.getPorts().get(port.getKey()), port.getValue()));
    }

    /** @return {@code true} when both have the same service, host and STATUS port. */
    public static boolean equivalentViaServiceHostAndStatusPort(final ServiceInstanceInfo instanceInfo,
                                                                final ServiceRegistrationInfo registrationInfo)
    {
        return sameServiceAndHost(instanceInfo, registrationInfo)
            && Objects.equals(instanceInfo.getPorts().get(StandardPort.STATUS.getName()),
                              registrationInfo.getPort(StandardPort.STATUS));
    }

    /**
     * Turns instances into plain maps that can be read without these classes.
     *
     * @param instances the instances of each service.
     * @param host the host whose instances are also listed under {@code <service>.local}.
     * @param hostOrderer orders the instances by host; instances on one host keep their order.
     * @return for each service, its instances as {@code {"id", "host", "ports"}} maps, and under
     * {@code <service>.local} those on {@code host}.
     */
    public static Map<String, Object> flatten(final ListMultimap<String, ServiceInstanceInfo> instances,
                                              final String host,
                                              final Comparator<String> hostOrderer)
    {
        final Map<String, Object> result = new TreeMap<>();
        for (final String service : instances.keySet())
        {
            final List<ServiceInstanceInfo> sorted = new ArrayList<>(instances.get(service));
            sorted.sort(Comparator.comparing(ServiceInstanceInfo::getHost, hostOrderer));

            result.put(service, sorted.stream()
                .map(ServiceDiscoveryUtils::toMap)
                .collect(Collectors.toList()));
            result.put(service + ".local", sorted.stream()
                .filter(instance -> Objects.equals(host, instance.getHost()))
                .map(ServiceDiscoveryUtils::toMap)
                .collect(Collectors.toList()));
        }
        return result;
    }

    private static boolean sameServiceAndHost(final ServiceInstanceInfo instanceInfo,
                                              final ServiceRegistrationInfo registrationInfo)
    {
        return Objects.equals(instanceInfo.getService(), registrationInfo.getService())
            && Objects.equals(instanceInfo.getHost(), registrationInfo.getHost());
    }

    private static Map<String, Object> toMap(final ServiceInstanceInfo instance)
    {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", instance.getId());
        map.put("host", instance.getHost());
        map.put("ports", new LinkedHashMap<>(instance.getPorts()));
        return map;
    }

    /** No construction. */
    private ServiceDiscoveryUtils()
    {
    }
}
