/*
 * Holds one service registration: its service, host and port numbers keyed by port name. Instances
 * come either from JSON through the private Jackson creator or from the nested Builder, which can
 * start from an existing instance and sets ports by StandardPort name. Ports keep the order they
 * were added in, and a built instance does not change afterwards.
 */
package com.elverel.service.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tableau.service.discovery.StandardPort;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * What a service asks to be registered as: its service, host and named ports. As JSON:
 * {@code {"service": ..., "host": ..., "ports": {"primary": 8000, ...}}}.
 */
public final class ServiceRegistrationInfo
{
    private final String m_service;
    private final String m_host;
    private final Map<String, Integer> m_ports;

    @JsonCreator
    private ServiceRegistrationInfo(@JsonProperty("service") final String service,
                                    @JsonProperty("host") final String host,
                                    @JsonProperty("ports") final Map<String, Integer> ports)
    {
        m_service = service;
        m_host = host;
        // A null ports map becomes empty, and the copy is wrapped unmodifiable, so neither
        // getPorts callers nor later Builder calls can change this instance.
        m_ports = Collections.unmodifiableMap(ports == null ? new LinkedHashMap<>() : new LinkedHashMap<>(ports));
    }

    public String getService()
    {
        return m_service;
    }

    public String getHost()
    {
        return m_host;
    }

    /** @return every named port, keyed by name. */
    public Map<String, Integer> getPorts()
    {
        return m_ports;
    }

    /** @return the port's number; {@code null} when not set. */
    public Integer getPort(final StandardPort port)
    {
        // The lookup is by the port's name, so it also finds a port read from JSON under a key
        // equal to that name.
        return m_ports.get(port.getName());
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this).append("service", m_service).append("host", m_host)
            .append("ports", m_ports).toString();
    }

    /**
     * Builds an instance.
     */
    public static final class Builder
    {
        private String m_service;
        private String m_host;
        private final Map<String, Integer> m_ports = new LinkedHashMap<>();

        /** Starts from the values of {@code other}. */
        public Builder copyOf(final ServiceRegistrationInfo other)
        {
            m_service = other.m_service;
            m_host = other.m_host;
            // Clearing first makes copyOf replace any ports already set on this builder instead of
            // merging with them.
            m_ports.clear();
            m_ports.putAll(other.m_ports);
            return this;
        }

        public Builder service(final String service)
        {
            m_service = service;
            return this;
        }

        public Builder host(final String host)
        {
            m_host = host;
            return this;
        }

        public Builder port(final StandardPort port, final int number)
        {
            // Setting the same port twice keeps only the later number.
            m_ports.put(port.getName(), number);
            return this;
        }

        public ServiceRegistrationInfo build()
        {
            // The constructor copies the map, so this builder can go on being changed or reused
            // after build.
            return new ServiceRegistrationInfo(m_service, m_host, m_ports);
        }
    }
}
