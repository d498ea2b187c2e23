// Stand-in for the com.tableau name of a discovered service; written from this library's calls,
// not the maker's code.
package com.tableau.service.discovery;

import java.util.Objects;

/**
 * Names a service; equal by name.
 */
public final class ServiceInfo
{
    private final String m_name;

    public ServiceInfo(final String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof ServiceInfo && Objects.equals(m_name, ((ServiceInfo) other).m_name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_name);
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
