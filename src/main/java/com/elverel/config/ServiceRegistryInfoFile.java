/*
 * Stores one ServiceRegistryFileContent as pretty-printed JSON in a file with a fixed name, under
 * a directory chosen by one of three constructors. Every read, write and delete goes through
 * lockFileAndPerformAction. That method first serializes callers in this JVM on one static
 * monitor. It then polls for an OS file lock, shared for reads and exclusive for writes, every 20
 * ms until it succeeds or 10 seconds pass. The callback runs on the locked channel, and closing
 * the channel afterwards releases the lock.
 */
package com.elverel.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides access to the service registry file.
 * <p/>
 * It encapsulates reading and writing service registrations from/to disk.
 */
public class ServiceRegistryInfoFile {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceRegistryInfoFile.class);

    /**
     * Static, so all instances serialize against each other, even those with different paths;
     * overlapping FileLocks taken in one JVM would otherwise throw OverlappingFileLockException.
     */
    private static final Object S_LOCK = new Object();

    /**
     * Instance fields, not static; with a 20 ms sleep the loop makes roughly 500 attempts before
     * giving up.
     */
    public final int LOCK_TIMEOUT_MILLIS = 10000;
    public final int LOCK_SLEEP_MILLIS = 20;
    public static final String SYSTEM_PROPERTY = "service.registry.directory";

    /**
     * Filename used to store the registry file.
     */
    public static final String S_SERVICE_REGISTRY_FILENAME = "service_registry_info.json";
    private static final ObjectMapper S_JSON_MAPPER = new ObjectMapper();
    private final Path m_path;
    /**
     * Reset at the start of each lock acquisition and only touched inside S_LOCK, so one instance
     * can be shared across threads.
     */
    private StopWatch m_stopWatch;

    public ServiceRegistryInfoFile(String dataDir, String configName) {
        m_stopWatch = new StopWatch();
        Preconditions.checkArgument(dataDir != null, "dataDir can't be null");
        Preconditions.checkArgument(configName != null, "configName can't be null");
        // For example, dataDir "/opt" and configName "prod" give
        // /opt/data/prod/services/service_registry_info.json.
        Path parentDir = Paths.get(dataDir).resolve("data").resolve(configName).resolve("services");
        this.m_path = parentDir.resolve(S_SERVICE_REGISTRY_FILENAME);
    }

    public ServiceRegistryInfoFile(Path parentDir) {
        m_stopWatch = new StopWatch();
        Preconditions.checkArgument(parentDir != null, "Service directory must not be null");
        this.m_path = parentDir.resolve(S_SERVICE_REGISTRY_FILENAME);
    }

    public ServiceRegistryInfoFile() {
        m_stopWatch = new StopWatch();
        // The system property must be set, since Paths.get(null) throws NullPointerException.
        Path parentDir = Paths.get(System.getProperty(SYSTEM_PROPERTY));
        this.m_path = parentDir.resolve(S_SERVICE_REGISTRY_FILENAME);
    }

    public Path getPath() {
        return m_path;
    }

    public Path getDirectory() {
        return m_path.getParent();
    }

    public void write(final ServiceRegistryFileContent holder) throws FileLockTimeoutException {
        try {
            lockFileAndPerformAction(channel -> {

                try {
                    S_LOGGER.trace("Writing {} (to file {})", holder, m_path);
                    byte[] bytes = S_JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(holder);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                    // Writing at position 0 and then truncating to the new length stops a shorter
                    // payload from leaving stale bytes: old 500 bytes, new 300, truncate drops the
                    // last 200.
                    channel.write(byteBuffer, 0);
                    channel.truncate(bytes.length);
                    return holder;
                } catch (IOException failure) {
                    S_LOGGER.error("Could not write to {}", m_path, failure);
                    // The wrapped exception is unchecked, so it escapes the IOException catch in
                    // lockFileAndPerformAction instead of being retried.
                    throw Throwables.propagate(failure);
                }
            }, true);
        } catch (FileNotFoundException e) {
            // lockFileAndPerformAction throws FileNotFoundException only for reads, so this branch
            // is not reached from write.
            S_LOGGER.error("File not found on write attempt; this makes no sense and should never happen. Fnord.");
        }
    }

    public ServiceRegistryFileContent read() throws FileNotFoundException, FileLockTimeoutException {
        return lockFileAndPerformAction(channel -> {

            // Closing this stream also closes the channel, which releases the shared lock.
            try (InputStream iStream = Channels.newInputStream(channel)) {
                S_LOGGER.trace("Reading from file {}", m_path);
                ServiceRegistryFileContent holder = S_JSON_MAPPER.readValue(iStream, ServiceRegistryFileContent.class);
                S_LOGGER.trace("Read: {} (from file {})", holder, m_path);
                return holder;
            } catch (IOException e) {
                S_LOGGER.error("Could not read from {}", m_path, e);
                throw Throwables.propagate(e);
            }
        }, false);
    }

    private <T> T lockFileAndPerformAction(final Function<FileChannel, T> callback, boolean isWrite)
            throws FileNotFoundException, FileLockTimeoutException {
        synchronized (S_LOCK) {

            File file = m_path.toFile();
            // Writes continue past a missing file because opening in "rw" mode creates it.
            if (!file.exists() && !isWrite) {
                throw new FileNotFoundException("No service registry file found at " + m_path);
            }

            int count = 0;
            m_stopWatch.reset();
            m_stopWatch.start();
            while (true) {

                // A failure to open, for example a missing parent directory, falls through to the
                // catch and is retried until the timeout.
                try (final FileChannel channel = new RandomAccessFile(file, isWrite ? "rw" : "r").getChannel()) {

                    // The lock covers the whole file and is shared only for reads, so several
                    // readers can hold it together while a writer excludes everyone; tryLock
                    // returns null while another process holds a conflicting lock.
                    FileLock fileLock = channel.tryLock(0, Long.MAX_VALUE, !isWrite);
                    if (Objects.nonNull(fileLock)) {
                        S_LOGGER.trace("Got lock on {}, will now read", m_path.toString());
                        return callback.apply(channel);
                    } else {
                        S_LOGGER.trace("Did not get lock on {}, will try to reacquire", m_path.toString());
                    }

                } catch (IOException e) {
                    S_LOGGER.info("Could not open file channel for service registry file found at {}: {}", m_path,
                            e.getMessage());
                }

                // The timeout is checked only after a failed attempt, so a lock obtained at any
                // point before 10 s still succeeds.
                long delta = m_stopWatch.getTime();
                if (delta > LOCK_TIMEOUT_MILLIS) {
                    throw new FileLockTimeoutException(
                            "Could not get lock on file %s after %d milliseconds and %d attempts", m_path.toString(),
                            delta, count);
                }
                try {
                    Thread.sleep(LOCK_SLEEP_MILLIS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before propagate wraps the exception and
                    // throws it, which ends the loop.
                    Thread.currentThread().interrupt();
                    Throwables.propagate(new InterruptedException("ServiceRegistrationInfo lock interrupted " + e.getMessage()));
                }
                count++;
            }
        }
    }

    /**
     * Deletes under an exclusive lock and reports failure, including a lock timeout, as false
     * rather than throwing; a missing file is first created by the "rw" open and then removed.
     */
    public boolean delete() {
        try {
            return lockFileAndPerformAction(channel -> {
                try {
                    // The channel is closed before deleting, which releases the lock first.
                    channel.close();
                    return m_path.toFile().delete();
                } catch (IOException failure) {
                    S_LOGGER.error("Could not delete file {}", m_path, failure);
                    return false;
                }
            }, true);
        } catch (Exception e) {
            S_LOGGER.error("Error attempting to delete file {}", m_path, e);
            return false;
        }
    }

}
