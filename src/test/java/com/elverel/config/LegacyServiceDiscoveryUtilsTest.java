/*
 * Checks that prepareForRuby turns a settings text into flattened service lists for one host. Each
 * service's instances come in worker-host order, with a .local list for that host.
 */
package com.elverel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LegacyServiceDiscoveryUtilsTest
{
    @Test
    void prepareForRubyListsEveryServiceInHostOrderWithTheLocalOnes()
    {
        // Workers are h1 then h2 and the local host is h2; cacheserver is listed h2 first but is
        // expected back in worker order.
        final Map<String, Object> result = LegacyServiceDiscoveryUtils.prepareForRuby(TestSupport.settings(
            "worker.hosts=h1, h2\n"
            + "worker0.vizqlserver.procs=1\nworker0.vizqlserver.port=9100\n"
            + "worker1.vizqlserver.procs=2\nworker1.vizqlserver.port=9100\n"
            + "cacheserver.hosts=h2:6379, elsewhere:6379, h1:6379\n"
            + "pgsql0.host=h1\npgsql0.port=8060\npgsql1.host=h2\npgsql1.port=8060\n"
            + "pgsql.host=h1\npgsql.port=8060\n"), "h2");

        // Ids are the worker index and the proc index; worker1's second proc gets port 9100 + 1 =
        // 9101, and primary and status share each port.
        assertEquals(List.of(
            Map.of("id", "0:0", "host", "h1", "ports", Map.of("primary", 9100, "status", 9100)),
            Map.of("id", "1:0", "host", "h2", "ports", Map.of("primary", 9100, "status", 9100)),
            Map.of("id", "1:1", "host", "h2", "ports", Map.of("primary", 9101, "status", 9101))),
            result.get("vizqlserver"));
        // Only worker1 runs on h2, so vizqlserver.local holds just ids 1:0 and 1:1.
        assertEquals(List.of(
            Map.of("id", "1:0", "host", "h2", "ports", Map.of("primary", 9100, "status", 9100)),
            Map.of("id", "1:1", "host", "h2", "ports", Map.of("primary", 9101, "status", 9101))),
            result.get("vizqlserver.local"));
        // Sorted by worker host; a host that is no worker goes last.
        assertEquals(List.of("h1", "h2", "elsewhere"), hosts(result.get("cacheserver")));
        // pgsql.host=h1 makes routingWorkgroup1 on h1 the only entry with a primary port.
        assertEquals(List.of(
            Map.of("id", "routingWorkgroup1", "host", "h1", "ports", Map.of("status", 8060, "primary", 8060)),
            Map.of("id", "routingWorkgroup2", "host", "h2", "ports", Map.of("status", 8060))),
            result.get("pgsql"));
        // Exactly one of the two pgsql instances is on h2.
        assertEquals(1, ((List<?>) result.get("pgsql.local")).size());
    }

    /**
     * Takes the host out of each flattened instance map, keeping list order.
     */
    private static List<?> hosts(final Object instances)
    {
        return ((List<?>) instances).stream().<Object>map(instance -> ((Map<?, ?>) instance).get("host")).toList();
    }
}
