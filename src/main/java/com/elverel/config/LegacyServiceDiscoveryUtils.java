package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.tableau.core.config.AppConfigMapAdapter;
import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInfo;
import com.tableau.service.discovery.ServiceInstanceInfo;
import com.elverel.service.discovery.ServiceDiscoveryClient;
import com.elverel.service.discovery.ServiceDiscoveryUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Manages the registration of <i>all</i> services.
 */
public final class LegacyServiceDiscoveryUtils
{
    /**
     * Configures ruby-specific settings and then "refreshes" a {@code ServiceDiscoveryClient} in
     * order to populate data.
     *
     * @param data a non-{@code null} instance.
     * @param host the host whose information is to be read.
     * @return a non-{@code null} instance with all discovered services.
     */
    public static Map<String, Object> prepareForRuby(final Map<String, Object> data, final String host)
    {
        Preconditions.checkArgument(data != null, "data is null");

        final IAppConfig app = new AppConfigMapAdapter(data);
        final LegacyServiceRegistry registry = new LegacyServiceRegistry(app);

        final ServiceDiscoveryClient client = new ServiceDiscoveryClient();
        // pgsql is read by its own registry, from the same configuration data as the other
        // services.
        client.register(registry, null);
        client.register(new LegacyPgsqlRegistry(app), "pgsql");
        client.refresh(false);

        final ListMultimap<String, ServiceInstanceInfo> instanceInfo = ArrayListMultimap.create();
        // Instances are grouped by service name, so each service's instances are listed together.
        client.findServices()
            .stream()
            .map(ServiceInfo::getName)
            .forEach(service -> instanceInfo.putAll(service, client.findInstances(service)));

        // Order hosts as the registry lists them; unknown hosts go last.
        final List<String> hosts = registry.determineHosts();
        // Sorts hosts by their position in worker.hosts. Example: with hosts [a, b], "a" < "b" <
        // "c", because "c" is unknown and sorts last. Two unknown hosts compare equal, so the sort
        // decides their order.
        final Comparator<String> orderer =
            (left, right) ->
                {
                    final int x = hosts.indexOf(left);
                    final int y = hosts.indexOf(right);

                    if (x == -1 && y == -1)
                    {
                        return 0;
                    }
                    else if (x == -1)
                    {
                        return 1;
                    }
                    else if (y == -1)
                    {
                        return -1;
                    }
                    else
                    {
                        return Integer.compare(x, y);
                    }
                };

        return ServiceDiscoveryUtils.flatten(instanceInfo, host, orderer);
    }

    /** No construction. */
    private LegacyServiceDiscoveryUtils()
    {
    }
}
