/*
 * Stores one ServiceRegistrationInfo as JSON in a fixed file name inside a directory given by the
 * caller or by a system property. write serializes the info with Jackson, and read returns null
 * when the file is absent and otherwise parses it. Both methods rethrow failures as unchecked
 * exceptions.
 */
package com.elverel.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.service.discovery.ServiceRegistrationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceRegistrationInfoFile {

    public static final String SYSTEM_PROPERTY = "service.registration.directory";

    private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceRegistrationInfoFile.class);
    private static final String S_SERVICE_REGINFO_FILENAME = "service_registration_info.json";
    private static final ObjectMapper S_JSON_MAPPER = new ObjectMapper();

    private final Path m_path;

    public ServiceRegistrationInfoFile(final Path directoryPath) {
        // Example: directory "/data/reg" gives "/data/reg/service_registration_info.json".
        m_path = directoryPath.resolve(S_SERVICE_REGINFO_FILENAME);
    }

    public ServiceRegistrationInfoFile(final String directory) {
        this(Paths.get(directory));
    }

    public ServiceRegistrationInfoFile() {
        // The property's value is taken as the directory, so it must be set when this constructor
        // is used.
        this(System.getProperty(SYSTEM_PROPERTY));
    }

    public void write(ServiceRegistrationInfo registrationInfo) {
        Preconditions.checkArgument(registrationInfo != null, "Registration info cannot be null.");
        try {
            S_JSON_MAPPER.writeValue(m_path.toFile(), registrationInfo);
            S_LOGGER.info("Wrote: {} (to file {})", registrationInfo, m_path);
        } catch (Exception e) {
            // Guava's propagate rethrows runtime exceptions as they are and wraps checked ones in
            // a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * @return the registration information previously written to the file
     * or null if the file does not exist.
     */
    public ServiceRegistrationInfo read() {
        File file = m_path.toFile();
        if (!file.exists()) {
            S_LOGGER.info("No registration file found at {}", m_path);
            return null;
        }
        try {
            ServiceRegistrationInfo regInfo = S_JSON_MAPPER.readValue(file,ServiceRegistrationInfo.class);
            S_LOGGER.info("Read: {} (from file {})", regInfo, m_path);
            return regInfo;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public String getDirectory() {
        // Gives the parent of the file path, which is the directory passed in.
        return m_path.getParent().toString();
    }
}
