/*
 * Adapts a ConfigurationValueProvider to the MicroProfile Config ConfigSource contract. Each
 * lookup (all properties, key set, single value, source name) is forwarded straight to the wrapped
 * provider, so this source keeps no state beyond that one reference.
 */
package ch.oneo.cs.client.microprofile;

import ch.oneo.cs.client.ConfigurationValueProvider;

import java.util.Map;
import java.util.Set;

import org.eclipse.microprofile.config.spi.ConfigSource;

public class ConfigClientConfigSource implements ConfigSource {

  private final ConfigurationValueProvider configProvider;

  public ConfigClientConfigSource(final ConfigurationValueProvider configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public Map<String, String> getProperties() {
    return configProvider.getProperties();
  }

  @Override
  public Set<String> getPropertyNames() {
    return configProvider.getKeys();
  }

  @Override
  public int getOrdinal() {
    // This fixed ordinal ranks this source. In MicroProfile Config, a value from a higher-ordinal
    // source wins over the same key from a lower one.
    return 200;
  }

  @Override
  public String getValue(final String propertyName) {
    return configProvider.getString(propertyName);
  }

  @Override
  public String getName() {
    return configProvider.getName();
  }
}
