// Stand-in for the com.tableau configuration interface that this library reads its settings
// through; written from this library's calls, not the maker's code.
package com.tableau.core.config;

import java.util.Optional;

/**
 * Gives typed access to flat configuration keys such as {@code worker0.vizqlserver.procs}.
 */
public interface IAppConfig
{
    /**
     * Reads one setting.
     *
     * @param key a flat key.
     * @param type {@code String}, {@code Integer} or {@code Boolean}.
     * @return the value; empty when the key is absent.
     * @throws NumberFormatException if an {@code Integer} is asked for and the value is no number.
     */
    <T> Optional<T> getProperty(String key, Class<T> type);
}
