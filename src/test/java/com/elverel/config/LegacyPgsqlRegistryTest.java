/*
 * Tests a registry that lists pgsql instances from the settings text and gives the primary port
 * only to the host that a connections properties file names. After start it follows rewrites of
 * that file, and it refuses registration.
 */
package com.elverel.config;

import static com.elverel.config.TestSupport.app;
import static com.elverel.config.TestSupport.describe;
import static com.elverel.config.TestSupport.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.service.discovery.ServiceRegistrationInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyPgsqlRegistryTest
{
    /**
     * When h1 is master, only h1's entry carries a primary port beside its status port; pgsql0 and
     * pgsql1 are expected as routingWorkgroup1 and routingWorkgroup2.
     */
    private static final List<String> H1_MASTER =
        List.of("h1 routingWorkgroup1 {status=8060, primary=8060}", "h2 routingWorkgroup2 {status=8060}");
    private static final List<String> H2_MASTER =
        List.of("h1 routingWorkgroup1 {status=8060}", "h2 routingWorkgroup2 {status=8060, primary=8060}");

    @Test
    void startFollowsTheMasterThroughTheConnectionsFile(@TempDir final Path dir) throws Exception
    {
        // The file names h2 while the settings list h1 first, so after start the expected listing
        // is H2_MASTER.
        final Path connections = Files.writeString(dir.resolve("connections.properties"),
            "pgsql.host=h2\npgsql.port=8060\n");
        final LegacyPgsqlRegistry registry = new LegacyPgsqlRegistry(
            app("pgsql0.host=h1\npgsql0.port=8060\npgsql1.host=h2\npgsql1.port=8060\n"), connections.toString());

        registry.start();
        try
        {
            assertTrue(eventually(() -> describe(registry, "pgsql").equals(H2_MASTER)));

            // Rewriting the file while the registry runs must move the primary port to h1 without
            // another call to fetch.
            Files.writeString(connections, "pgsql.host=h1\npgsql.port=8060\n");
            assertTrue(eventually(() -> describe(registry, "pgsql").equals(H1_MASTER)));
        }
        finally
        {
            // In finally so the started registry is stopped even when an assertion fails.
            registry.stop();
        }

        final ServiceRegistrationInfo info = new ServiceRegistrationInfo.Builder().service("pgsql").host("h1").build();
        // The refusal is expected as a RuntimeException with exactly this message, even for a
        // pgsql instance on a listed host.
        assertEquals("registration is unsupported",
            assertThrows(RuntimeException.class, () -> registry.register(info)).getMessage());
    }

    @Test
    void fetchListsTheSinglePgsqlWithTheSettingsMaster(@TempDir final Path dir)
    {
        // With only the unnumbered pgsql.host setting and a connections path the test never
        // creates, fetch still yields one instance: id routingWorkgroup with no index, and it
        // holds the primary port.
        final LegacyPgsqlRegistry registry = new LegacyPgsqlRegistry(
            app("pgsql.host=h1\npgsql.port=8060\n"), dir.resolve("missing.properties").toString());
        registry.fetch();

        assertEquals(List.of("h1 routingWorkgroup {status=8060, primary=8060}"), describe(registry, "pgsql"));
    }
}
