/*
 * Tests a holder that reads a registration from the file in the directory named by a system
 * property, registers it through a registry and tracks the returned id. It also tests holders from
 * the factory methods, whose registration stays after register and unregister.
 */
package com.elverel.config;

import static com.elverel.config.TestSupport.app;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tableau.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceRegistrationInfo;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceRegistrationHolderTest
{
    @Test
    void holderRegistersTheFileThroughTheRegistryUntilUnregistered(@TempDir final Path dir)
    {
        new ServiceRegistrationInfoFile(dir).write(new ServiceRegistrationInfo.Builder()
            .service("vizqlserver").host("h1").port(StandardPort.PRIMARY, 9101).build());
        // The holder gets no path, so this property points it at dir; it is cleared in finally.
        System.setProperty(ServiceRegistrationInfoFile.SYSTEM_PROPERTY, dir.toString());
        try
        {
            final ServiceRegistrationHolder holder = new ServiceRegistrationHolder(new LegacyServiceRegistry(
                app("worker.hosts=h1\nworker0.vizqlserver.procs=2\nworker0.vizqlserver.port=9100\n")));
            // Port 9101 on h1 matches proc 1 of worker0, so the id is 0:1.
            holder.register();

            assertEquals("h1", holder.getInfo().getHost());
            assertEquals("0:1", holder.getId().getId());
            // A second register while registered is refused.
            assertThrows(IllegalStateException.class, holder::register);

            holder.unregister();
            // A repeated unregister is accepted, but getId then throws.
            holder.unregister();
            assertThrows(IllegalStateException.class, holder::getId);
        }
        finally
        {
            System.clearProperty(ServiceRegistrationInfoFile.SYSTEM_PROPERTY);
        }
    }

    @Test
    void fixedHoldersKeepTheirRegistration()
    {
        // Fixed holders must still report their service and localhost after unregister.
        final ServiceRegistrationHolder holder = ServiceRegistrationHolder.createHolder("backgrounder");
        holder.register();
        holder.unregister();

        assertEquals("backgrounder", holder.getId().getService());
        assertEquals("localhost", holder.getInfo().getHost());
        assertEquals("generic", ServiceRegistrationHolder.createGenericHolder().getId().getService());
    }
}
