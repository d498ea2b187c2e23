/*
 * Tests writing a registration to service_registration_info.json in a directory and reading it
 * back, and that read gives null before any write.
 */
package com.elverel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tableau.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceRegistrationInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceRegistrationInfoFileTest
{
    @Test
    void writeThenReadGivesBackTheInfo(@TempDir final Path dir) throws Exception
    {
        final ServiceRegistrationInfoFile file = new ServiceRegistrationInfoFile(dir);
        // With no file yet, read returns null instead of throwing.
        assertNull(file.read());

        file.write(new ServiceRegistrationInfo.Builder().service("vizqlserver").host("h1")
            .port(StandardPort.PRIMARY, 8000).port(StandardPort.STATUS, 8001).build());
        // Written compactly as service, host, ports, with ports in the order they were added.
        assertEquals("{\"service\":\"vizqlserver\",\"host\":\"h1\",\"ports\":{\"primary\":8000,\"status\":8001}}",
            Files.readString(dir.resolve("service_registration_info.json")));

        final ServiceRegistrationInfo read = file.read();
        assertEquals("vizqlserver", read.getService());
        assertEquals("h1", read.getHost());
        // Ports come back as numbers keyed by port name.
        assertEquals(Map.of("primary", 8000, "status", 8001), read.getPorts());
    }
}
