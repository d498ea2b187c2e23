/*
 * Holds what Jackson reads from the registry file through the @JsonProperty constructor: the
 * service instances plus two canonical hostname maps, one keyed by node ordinal and one by node
 * id. The getters return read-only views of the stored references, not copies.
 * PassthroughServiceRegistry's doFetch groups the instances by service and keeps the node-id map
 * for rewriting "localhost".
 */
package com.elverel.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tableau.service.discovery.ServiceInstanceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Holds the content of the service registry file read by PassthroughServiceRegistry:
 * the service instances and the canonical host name mappings.
 */
public class ServiceRegistryFileContent {
    private final Collection<ServiceInstanceInfo> m_serviceInstanceInfoList;
    private final Map<Long, String> m_nodeOrdinalToCanonicalHostNameMap;
    private final Map<String, String> m_nodeIdToCanonicalHostNameMap;

    /**
     * Jackson matches JSON fields by these names, and a field the file lacks arrives as null.
     */
    public ServiceRegistryFileContent(
        @JsonProperty(value = "serviceInstanceInfoList") Collection<ServiceInstanceInfo> serviceInstanceInfoList,
        @JsonProperty(value = "nodeOrdinalToCanonicalHostNameMap") Map<Long, String> nodeOrdinalToCanonicalHostNameMap,
        @JsonProperty(value = "nodeIdToCanonicalHostNameMap") Map<String, String> nodeIdToCanonicalHostNameMap
    ) {
        m_serviceInstanceInfoList = serviceInstanceInfoList;
        m_nodeOrdinalToCanonicalHostNameMap = nodeOrdinalToCanonicalHostNameMap;
        m_nodeIdToCanonicalHostNameMap = nodeIdToCanonicalHostNameMap;
    }


    public Collection<ServiceInstanceInfo> getServiceInstanceInfoList() {
        // a file without the list deserializes it as null
        if (m_serviceInstanceInfoList == null) {
            return null;
        }
        // A read-only view, so callers cannot change the list, though changes made to the
        // underlying collection still show through.
        return Collections.unmodifiableCollection(m_serviceInstanceInfoList);
    }

    public Map<Long, String> getNodeOrdinalToCanonicalHostNameMap() {
        return Collections.unmodifiableMap(m_nodeOrdinalToCanonicalHostNameMap);
    }

    public Map<String, String> getNodeIdToCanonicalHostNameMap() {
        // doFetch keeps this view as the registry's node-id-to-hostname map.
        return Collections.unmodifiableMap(m_nodeIdToCanonicalHostNameMap);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).
          append("serviceInstanceInfoList", m_serviceInstanceInfoList).
          append("nodeOrdinalToCanonicalHostNameMap", m_nodeOrdinalToCanonicalHostNameMap).
          append("nodeIdToCanonicalHostNameMap", m_nodeIdToCanonicalHostNameMap).toString();
    }
}
