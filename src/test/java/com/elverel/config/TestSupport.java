/*
 * Test helpers that turn .properties text into a settings map or an IAppConfig, render one
 * service's registered instances as strings, and poll a condition until it holds or time runs out.
 */
package com.elverel.config;

import com.tableau.core.config.AppConfigMapAdapter;
import com.tableau.core.config.IAppConfig;
import com.tableau.service.discovery.ServiceInfo;
import com.elverel.service.discovery.ServiceRegistry;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Builds settings from .properties text and describes what a registry found. */
final class TestSupport
{
    static Map<String, Object> settings(final String text)
    {
        final Properties properties = new Properties();
        try
        {
            // Properties.load parses the text, so a repeated key keeps its last value and every
            // key and value comes out as a String.
            properties.load(new StringReader(text));
        }
        catch (final IOException e)
        {
            throw new UncheckedIOException(e);
        }
        final Map<String, Object> settings = new HashMap<>();
        // Copying into a HashMap gives the Map<String, Object> shape that the adapter takes.
        properties.forEach((key, value) -> settings.put(key.toString(), value));
        return settings;
    }

    static IAppConfig app(final String text)
    {
        return new AppConfigMapAdapter(settings(text));
    }

    /** @return each instance of the service as "host id ports", in the registry's order. */
    static List<String> describe(final ServiceRegistry registry, final String service)
    {
        return registry.getServices().get(new ServiceInfo(service)).stream()
            .map(instance -> instance.getHost() + " " + instance.getId() + " " + instance.getPorts())
            .collect(Collectors.toList());
    }

    /** Waits up to five seconds for the condition. */
    static boolean eventually(final BooleanSupplier condition) throws InterruptedException
    {
        // The condition is polled at most 50 times with 100 ms sleeps (about five seconds), and
        // the loop stops as soon as it holds.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        // One last check counts a condition that became true during the final sleep, and false
        // means it never held.
        return condition.getAsBoolean();
    }

    /**
     * The private constructor prevents instances, since only the static helpers are used.
     */
    private TestSupport()
    {
    }
}
