/*
 * Tests a registry that reads service instances from a JSON file written by another process and
 * maps a node id to its canonical host. After start it follows rewrites of the file, either by an
 * event watch or by polling, chosen through a system property.
 */
package com.elverel.config;

import static com.elverel.config.TestSupport.describe;
import static com.elverel.config.TestSupport.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PassthroughServiceRegistryTest
{
    @Test
    void registerMatchesOnTheCanonicalHostAndStatusPort(@TempDir final Path dir) throws Exception
    {
        final ServiceRegistryInfoFile file = new ServiceRegistryInfoFile(dir);
        final PassthroughServiceRegistry registry = new PassthroughServiceRegistry(file, "node1");
        // Fetching before the file exists gives no services rather than an error.
        registry.fetch();
        assertTrue(registry.getServices().isEmpty());

        // As the process that keeps the registry writes it.
        Files.writeString(file.getPath(), "{\"serviceInstanceInfoList\": [{\"service\": \"vizqlserver\", "
            + "\"id\": \"0:1\", \"host\": \"h1.example\", \"ports\": {\"primary\": 9100, \"status\": 9101}}], "
            + "\"nodeOrdinalToCanonicalHostNameMap\": {\"1\": \"h1.example\"}, "
            + "\"nodeIdToCanonicalHostNameMap\": {\"node1\": \"h1.example\"}}");
        // The registration names localhost and only a status port, yet it must match the instance
        // on h1.example, the canonical host the file gives node1, whose status is 9101.
        final ServiceRegistrationInfo info = new ServiceRegistrationInfo.Builder()
            .service("vizqlserver").host("localhost").port(StandardPort.STATUS, 9101).build();

        final ServiceRegistrationResult result = registry.register(info);
        // The result carries the canonical host in place of localhost, and the matched instance's
        // id.
        assertEquals("h1.example", result.getServiceRegistrationInfo().getHost());
        assertEquals("0:1", result.getServiceRegistrationId().getId());

        // 9100 is that instance's primary port, not its status port, so nothing matches and
        // register throws.
        final ServiceRegistrationInfo otherStatus =
            new ServiceRegistrationInfo.Builder().copyOf(info).port(StandardPort.STATUS, 9100).build();
        assertThrows(IllegalStateException.class, () -> registry.register(otherStatus));
    }

    @ParameterizedTest
    @ValueSource(strings = {"event", "poll"})
    void startFollowsRewritesOfTheFile(final String monitorType, @TempDir final Path dir) throws Exception
    {
        final ServiceRegistryInfoFile file = new ServiceRegistryInfoFile(dir);
        // The file already names h1 before start, so a first poll can list it.
        file.write(content("h1"));
        // Set before the registry is built and cleared in finally, since a system property stays
        // set for the whole JVM and would reach later tests.
        System.setProperty(PassthroughServiceRegistry.PASSTHROUGH_SERVICE_REGISTRY_MONITOR_TYPE, monitorType);
        final PassthroughServiceRegistry registry = new PassthroughServiceRegistry(file, "node1");
        try
        {
            registry.start();
            // Gives the monitor time to act before the services are counted.
            Thread.sleep(1500);
            // Polling fetches at once; a file watch waits for the file to change.
            assertEquals(monitorType.equals("poll") ? 1 : 0, registry.getServices().size());

            // A rewrite naming h2 must reach the registry in both modes without a call to fetch.
            file.write(content("h2"));
            assertTrue(eventually(() -> describe(registry, "vizqlserver").equals(List.of("h2 0:0 {status=9100}"))));
        }
        finally
        {
            // The registry is stopped before the property is cleared.
            registry.stop();
            System.clearProperty(PassthroughServiceRegistry.PASSTHROUGH_SERVICE_REGISTRY_MONITOR_TYPE);
        }
    }

    /**
     * One vizqlserver instance 0:0 on the given host with status port 9100, and empty node maps.
     */
    private static ServiceRegistryFileContent content(final String host)
    {
        return new ServiceRegistryFileContent(
            List.of(new ServiceInstanceInfo.Builder().service("vizqlserver").id("0:0").host(host)
                .port(StandardPort.STATUS, 9100).build()),
            Map.of(), Map.of());
    }
}
