/*
 * Tests a registry file that stores instances with two host-name maps. It checks a round trip
 * through write, read and delete, and that read and write wait on an exclusive lock held by
 * another JVM. read is expected to give up with FileLockTimeoutException after 10 to 20 seconds,
 * while write succeeds once the lock is freed.
 */
package com.elverel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tableau.service.discovery.ServiceInstanceInfo;
import com.tableau.service.discovery.StandardPort;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceRegistryInfoFileTest
{
    /**
     * Two instances on different hosts, one with a custom "leader" port; ordinal keys are Long, so
     * the maps must come back with that key type to compare equal.
     */
    private static final ServiceRegistryFileContent CONTENT = new ServiceRegistryFileContent(
        List.of(new ServiceInstanceInfo.Builder().service("vizqlserver").id("0:0").host("h1")
                .port(StandardPort.PRIMARY, 9100).port(StandardPort.STATUS, 9100).build(),
            new ServiceInstanceInfo.Builder().service("zookeeper").id("1:0").host("h2")
                .port(StandardPort.PRIMARY, 12000).port("leader", 13000).build()),
        Map.of(0L, "h1.example", 1L, "h2.example"),
        Map.of("node1", "h1.example", "node2", "h2.example"));

    @Test
    void writeThenReadGivesBackTheContentUntilDeleted(@TempDir final Path dir) throws Exception
    {
        final ServiceRegistryInfoFile file = new ServiceRegistryInfoFile(dir);
        // Reading before any write throws FileNotFoundException rather than returning null.
        assertThrows(FileNotFoundException.class, file::read);

        file.write(CONTENT);
        final ServiceRegistryFileContent read = file.read();
        // Instances are compared through describe strings of service, id, host and ports.
        assertEquals(describe(CONTENT), describe(read));
        assertEquals(CONTENT.getNodeOrdinalToCanonicalHostNameMap(), read.getNodeOrdinalToCanonicalHostNameMap());
        assertEquals(CONTENT.getNodeIdToCanonicalHostNameMap(), read.getNodeIdToCanonicalHostNameMap());

        // delete is expected to report true when it removed the file.
        assertTrue(file.delete());
        assertFalse(Files.exists(file.getPath()));
    }

    @Test
    void readAndWriteWaitForTheLockOfAnotherProcess(@TempDir final Path dir) throws Exception
    {
        final ServiceRegistryInfoFile file = new ServiceRegistryInfoFile(dir);
        file.write(CONTENT);
        // Runs LockHolder in a child JVM with this test's class path, since FileLock locks are
        // held for a whole JVM and cannot make this process wait on itself.
        final Process holder = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), LockHolder.class.getName(), file.getPath().toString())
            .redirectErrorStream(true).start();
        try
        {
            // Waits for the child's "locked" line so timing starts only once the lock is held;
            // stderr is merged, so an error line would fail this comparison.
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());

            long started = System.currentTimeMillis();
            assertThrows(FileLockTimeoutException.class, file::read);
            final long waited = System.currentTimeMillis() - started;
            // Bounds of 10 to 20 seconds catch a read that returns at once as well as one that
            // hangs.
            assertTrue(waited >= 10000 && waited < 20000, "gave up after " + waited + " ms");

            // The holder lets go while write() retries.
            new Thread(() ->
                {
                    try
                    {
                        Thread.sleep(500);
                        // Closing the child's stdin ends its read loop, and try-with-resources
                        // then releases the lock.
                        holder.getOutputStream().close();
                    }
                    catch (final InterruptedException | IOException e)
                    {
                        // If the sleep is interrupted, killing the child frees the lock anyway.
                        holder.destroy();
                    }
                }).start();
            started = System.currentTimeMillis();
            file.write(CONTENT);
            // At least 400 of the 500 ms delay must have passed, so write waited instead of
            // failing.
            assertTrue(System.currentTimeMillis() - started >= 400);
            assertEquals(describe(CONTENT), describe(file.read()));
        }
        finally
        {
            // Kills the child on every path so a failed assertion leaves no process holding the
            // lock.
            holder.destroy();
        }
    }

    private static List<String> describe(final ServiceRegistryFileContent content)
    {
        return content.getServiceInstanceInfoList().stream()
            .map(instance -> instance.getService() + " " + instance.getId() + " " + instance.getHost() + " "
                + instance.getPorts())
            .collect(Collectors.toList());
    }

    /** Holds an exclusive lock on the file named by its argument until its input closes. */
    public static final class LockHolder
    {
        public static void main(final String[] args) throws IOException
        {
            // Opened for WRITE because channel.lock() takes an exclusive lock, which needs a
            // writable channel.
            try (FileChannel channel = FileChannel.open(Paths.get(args[0]), StandardOpenOption.WRITE);
                 FileLock lock = channel.lock())
            {
                System.out.println("locked");
                System.out.flush();
                // Blocks until the parent closes the stream and read returns -1.
                while (System.in.read() != -1)
                {
                    // Holding.
                }
            }
        }
    }
}
