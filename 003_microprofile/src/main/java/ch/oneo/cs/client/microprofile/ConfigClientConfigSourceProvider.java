/*
 * Registers the config client with MicroProfile Config only when a /config-client.json resource is
 * on the classpath. It reads that file into a ConfigurationValueProviderConfig, validates it, and
 * wraps a ConfigurationValueProvider built from it in a single ConfigClientConfigSource. A missing
 * file, or an IllegalConfigurationException from validation or construction, is logged as a
 * warning and yields an empty list, so startup continues without these values.
 */
package ch.oneo.cs.client.microprofile;

import ch.oneo.cs.client.ConfigurationValueProvider;
import ch.oneo.cs.client.ConfigurationValueProviderConfig;
import ch.oneo.cs.client.ConfigurationValueProviderConfigReader;
import ch.oneo.cs.client.Logger;
import ch.oneo.cs.shared.model.IllegalConfigurationException;

import java.net.URL;
import java.util.Collections;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.eclipse.microprofile.config.spi.ConfigSourceProvider;

public class ConfigClientConfigSourceProvider implements ConfigSourceProvider {

  @Override
  public Iterable<ConfigSource> getConfigSources(final ClassLoader forClassLoader) {
    // The URL is only used to check that the file exists. It is found through this class, and
    // forClassLoader is ignored.
    final URL resource = ConfigClientConfigSourceProvider.class.getResource("/config-client.json");
    if (resource != null) {
      // The file is read outside the try, so exceptions raised while reading are not caught here
      // and propagate to the caller.
      final ConfigurationValueProviderConfig configurationValueProviderConfig = ConfigurationValueProviderConfigReader.fromClassPathFile("/config-client.json");
      try {
        configurationValueProviderConfig.validate();
        final ConfigurationValueProvider configProvider = new ConfigurationValueProvider(configurationValueProviderConfig);
        // This returns a list holding exactly one source.
        return Collections.singletonList(new ConfigClientConfigSource(configProvider));
      } catch (final IllegalConfigurationException e) {
        Logger.getLogger(this.getClass()).warn("Incomplete configuration to setup ConfigSeeder client. No values will be retrieved from ConfigSeeder. Message: {}", e.getMessage());
        return Collections.emptyList();
      }
    } else {
      Logger.getLogger(this.getClass()).warn("Unable to locate /config-client.json - Skipping");
      return Collections.emptyList();
    }
  }
}
