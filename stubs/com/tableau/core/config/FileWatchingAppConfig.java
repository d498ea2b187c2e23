// Stand-in for the com.tableau configuration that follows .properties files on disk; written from
// this library's calls, not the maker's code.
package com.tableau.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * An {@link IAppConfig} over Java .properties files. It holds no values before {@link #init()};
 * after it, a change to one of the files reloads them and calls the reload listener with that
 * file's path, until {@link #close()}.
 */
public class FileWatchingAppConfig implements IAppConfig
{
    private final List<Path> m_paths;
    private volatile IAppConfig m_values = new AppConfigMapAdapter(Collections.emptyMap());
    private volatile Consumer<String> m_reloadListener = path -> { };
    private WatchService m_watchService;

    public FileWatchingAppConfig(final List<String> paths)
    {
        m_paths = paths.stream()
            .map(path -> Paths.get(path).toAbsolutePath().normalize())
            .collect(Collectors.toList());
    }

    public void setReloadListener(final Consumer<String> reloadListener)
    {
        m_reloadListener = reloadListener;
    }

    /**
     * Loads the files (a missing one gives no values) and starts watching them on a daemon thread.
     */
    public void init() throws IOException
    {
        load();
        m_watchService = FileSystems.getDefault().newWatchService();
        for (final Path path : m_paths)
        {
            path.getParent().register(m_watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY);
        }

        final Thread watcher = new Thread(this::watch, "app-config-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Stops the watching. */
    public void close() throws IOException
    {
        if (m_watchService != null)
        {
            m_watchService.close();
        }
    }

    @Override
    public <T> Optional<T> getProperty(final String key, final Class<T> type)
    {
        return m_values.getProperty(key, type);
    }

    private void load() throws IOException
    {
        final Map<String, Object> values = new HashMap<>();
        for (final Path path : m_paths)
        {
            if (!Files.isRegularFile(path))
            {
                continue;
            }
            final Properties properties = new Properties();
            try (InputStream stream = Files.newInputStream(path))
            {
                properties.load(stream);
            }
            properties.forEach((key, value) -> values.put(key.toString(), value));
        }
        m_values = new AppConfigMapAdapter(values);
    }

    private void watch()
    {
        try
        {
            while (true)
            {
                final WatchKey key = m_watchService.take();
                final Path directory = (Path) key.watchable();
                for (final WatchEvent<?> event : key.pollEvents())
                {
                    final Path changed = event.context() instanceof Path
                        ? directory.resolve((Path) event.context())
                        : null;
                    if (m_paths.contains(changed))
                    {
                        try
                        {
                            load();
                            m_reloadListener.accept(changed.toString());
                        }
                        catch (final IOException e)
                        {
                            // The file is read again on its next change.
                        }
                    }
                }
                key.reset();
            }
        }
        catch (final InterruptedException | ClosedWatchServiceException e)
        {
            // Closed; the watching ends.
        }
    }
}
