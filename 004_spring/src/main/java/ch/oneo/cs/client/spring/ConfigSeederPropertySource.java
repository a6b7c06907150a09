/*
 * Adapts a ConfigurationValueProvider to Spring's EnumerablePropertySource: property names come
 * from the provider's keys, and each lookup is passed to its getString.
 */
package ch.oneo.cs.client.spring;

import ch.oneo.cs.client.ConfigurationValueProvider;

import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.lang.NonNull;

/**
 * Spring property source which loads properties from ConfigSeeder.
 * This class proxys a ConfigurationValueProvider object
 */
public class ConfigSeederPropertySource extends EnumerablePropertySource<ConfigurationValueProvider> {

    public ConfigSeederPropertySource(final ConfigurationValueProvider source) {
        super("config-seeder", source);
    }

    public ConfigSeederPropertySource(final String name, final ConfigurationValueProvider source) {
        super(name, source);
    }

    @Override
    public String[] getPropertyNames() {
        // Copies the provider's key collection into a new array on every call, so the names
        // reflect the keys present at that moment.
        return getSource().getKeys().toArray(new String[0]);
    }

    @Override
    public Object getProperty(@NonNull final String name) {
        // Every value is looked up as a String, leaving any type conversion to the Spring
        // environment that reads this source.
        return getSource().getString(name);
    }
}
