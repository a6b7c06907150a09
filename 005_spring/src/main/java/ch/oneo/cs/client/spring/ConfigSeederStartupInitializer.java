/*
 * Connects a Spring application context to ConfigSeeder during startup, before the context is
 * refreshed. When a /configseeder.yaml classpath resource exists and validates, it builds one
 * ConfigurationValueProvider. That provider is shared by two steps: a property source that serves
 * its values, and an optional subscription that refreshes the context on change. Missing or
 * invalid configuration only logs a warning, so the application still starts.
 */
package ch.oneo.cs.client.spring;

import ch.oneo.cs.client.ConfigurationValueProvider;
import ch.oneo.cs.client.ConfigurationValueProviderConfigReader;
import ch.oneo.cs.client.Logger;
import ch.oneo.cs.shared.model.IllegalConfigurationException;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.lang.NonNull;

public class ConfigSeederStartupInitializer
                implements
                ApplicationContextInitializer<ConfigurableApplicationContext> {

	@Override
	public void initialize(@NonNull final ConfigurableApplicationContext applicationContext) {
		// The leading slash resolves the path from the classpath root, not from this class's
		// package.
		if (ConfigSeederStartupInitializer.class
		    .getResource("/configseeder.yaml") != null) {
			final var configSeederClientConfiguration = ConfigurationValueProviderConfigReader
			    .fromYaml("/configseeder.yaml");
			try {
				// Validation runs before the provider is built. An IllegalConfigurationException
				// from here through the two setup calls is caught, so nothing is registered.
				configSeederClientConfiguration.validate();
				final var configProvider = new ConfigurationValueProvider(configSeederClientConfiguration);
				initializePropertySource(applicationContext, configProvider);
				// The property source is added first, so the refresh flag read next can also come
				// from ConfigSeeder.
				initializeContextRefreshEvent(applicationContext, configProvider);
			} catch (final IllegalConfigurationException e) {
				Logger.getLogger(this.getClass())
				    .warn("Incomplete configuration to setup ConfigSeeder client. No values will be retrieved from ConfigSeeder. Message: {}",
				        e.getMessage());
			}
		} else {
			Logger.getLogger(this.getClass())
			    .warn("Unable to locate /configseeder.yaml - Skipping");
		}
	}

	private void initializePropertySource(final ConfigurableApplicationContext applicationContext,
	                                      final ConfigurationValueProvider configProvider) {
		final var configSeederPropertySource = new ConfigSeederPropertySource(configProvider);
		final var environment = applicationContext.getEnvironment();
		final var propertySources = environment.getPropertySources();
		// addLast gives ConfigSeeder the lowest precedence, so any source already registered
		// overrides a key it also serves.
		propertySources.addLast(configSeederPropertySource);
	}

	private void initializeContextRefreshEvent(final ConfigurableApplicationContext applicationContext,
	                                           final ConfigurationValueProvider configProvider) {
		final var environment = applicationContext.getEnvironment();
		final var contextRefreshEnabled = environment
		    .getProperty("configseeder.client.enablecontextrefresh", Boolean.class);
		// An absent property yields null, which fails this check, so refresh stays off unless it
		// is set to true.
		if (Boolean.TRUE.equals(contextRefreshEnabled)) {
			// Every change notification refreshes the whole context; the changed keys themselves
			// are ignored.
			configProvider.subscribe(keys -> applicationContext.refresh());
		}
	}

}
