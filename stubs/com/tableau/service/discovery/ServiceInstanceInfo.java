// Stand-in for the com.tableau description of one running instance of a service; written from
// this library's calls, not the maker's code.
package com.tableau.service.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One instance of a service: its service, id, host and named ports. As JSON:
 * {@code {"service": ..., "id": ..., "host": ..., "ports": {name: number}}}.
 */
public final class ServiceInstanceInfo
{
    private final String m_service;
    private final String m_id;
    private final String m_host;
    private final Map<String, Integer> m_ports;

    @JsonCreator
    private ServiceInstanceInfo(@JsonProperty("service") final String service,
                                @JsonProperty("id") final String id,
                                @JsonProperty("host") final String host,
                                @JsonProperty("ports") final Map<String, Integer> ports)
    {
        m_service = service;
        m_id = id;
        m_host = host;
        m_ports = Collections.unmodifiableMap(ports == null ? new LinkedHashMap<>() : new LinkedHashMap<>(ports));
    }

    public String getService()
    {
        return m_service;
    }

    public String getId()
    {
        return m_id;
    }

    public String getHost()
    {
        return m_host;
    }

    public Map<String, Integer> getPorts()
    {
        return m_ports;
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this).append("service", m_service).append("id", m_id)
            .append("host", m_host).append("ports", m_ports).toString();
    }

    /**
     * Builds an instance.
     */
    public static final class Builder
    {
        private String m_service;
        private String m_id;
        private String m_host;
        private final Map<String, Integer> m_ports = new LinkedHashMap<>();

        public Builder()
        {
        }

        /** Starts from a copy of {@code other}. */
        public Builder(final ServiceInstanceInfo other)
        {
            m_service = other.m_service;
            m_id = other.m_id;
            m_host = other.m_host;
            m_ports.putAll(other.m_ports);
        }

        public Builder service(final String service)
        {
            m_service = service;
            return this;
        }

        public Builder id(final String id)
        {
            m_id = id;
            return this;
        }

        public Builder host(final String host)
        {
            m_host = host;
            return this;
        }

        public Builder port(final StandardPort port, final int number)
        {
            return port(port.getName(), number);
        }

        public Builder port(final String name, final int number)
        {
            m_ports.put(name, number);
            return this;
        }

        public String host()
        {
            return m_host;
        }

        /** @return the port's number; {@code null} when not set. */
        public Integer port(final StandardPort port)
        {
            return m_ports.get(port.getName());
        }

        public ServiceInstanceInfo build()
        {
            return new ServiceInstanceInfo(m_service, m_id, m_host, m_ports);
        }
    }
}
