// Stand-in for the com.tableau names of a service's standard ports; written from this library's
// calls, not the maker's code.
package com.tableau.service.discovery;

/**
 * The ports that every service may have; each is keyed by its lower-case name.
 */
public enum StandardPort
{
    PRIMARY("primary"),
    STATUS("status"),
    GRPC("grpc");

    private final String m_name;

    StandardPort(final String name)
    {
        m_name = name;
    }

    /** @return the name that keys this port. */
    public String getName()
    {
        return m_name;
    }
}
