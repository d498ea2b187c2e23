import com.elverel.config.LegacyServiceDiscoveryUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a workgroup .properties file, discovers every service for one host and prints them.
 * Arguments: the .properties file and the host.
 */
public final class PrepareForRubyExample
{
    public static void main(final String[] args) throws IOException
    {
        final Properties properties = new Properties();
        try (InputStream stream = Files.newInputStream(Paths.get(args[0])))
        {
            properties.load(stream);
        }
        final Map<String, Object> settings = new HashMap<>();
        properties.forEach((key, value) -> settings.put(key.toString(), value));

        LegacyServiceDiscoveryUtils.prepareForRuby(settings, args[1])
            .forEach((key, value) -> System.out.println(key + " = " + value));
    }
}
