// Stand-in for the com.tableau adapter that serves settings from a map; written from this
// library's calls, not the maker's code.
package com.tableau.core.config;

import java.util.Map;
import java.util.Optional;

/**
 * An {@link IAppConfig} over a map of flat keys whose values are strings, numbers or booleans.
 */
public class AppConfigMapAdapter implements IAppConfig
{
    private final Map<String, Object> m_values;

    public AppConfigMapAdapter(final Map<String, Object> values)
    {
        m_values = values;
    }

    @Override
    public <T> Optional<T> getProperty(final String key, final Class<T> type)
    {
        final Object value = m_values.get(key);
        if (value == null)
        {
            return Optional.empty();
        }
        if (type == Integer.class)
        {
            return Optional.of(type.cast(value instanceof Number
                ? ((Number) value).intValue()
                : Integer.valueOf(value.toString().trim())));
        }
        if (type == Boolean.class)
        {
            return Optional.of(type.cast(value instanceof Boolean
                ? value
                : Boolean.valueOf(value.toString().trim())));
        }
        return Optional.of(type.cast(value.toString()));
    }
}
