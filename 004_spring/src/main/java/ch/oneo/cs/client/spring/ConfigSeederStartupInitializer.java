/*
 * Wires ConfigSeeder values into a Spring application context while it is being initialized.
 * initialize reads /config-client.json from the classpath, validates it, builds a
 * ConfigurationValueProvider, registers it as a property source and then may subscribe a context
 * refresh to its change notifications. If the file is absent, or validation throws
 * IllegalConfigurationException, a warning is logged and startup continues without ConfigSeeder
 * values.
 */
package ch.oneo.cs.client.spring;

import ch.oneo.cs.client.ConfigurationValueProvider;
import ch.oneo.cs.client.ConfigurationValueProviderConfig;
import ch.oneo.cs.client.ConfigurationValueProviderConfigReader;
import ch.oneo.cs.client.Logger;
import ch.oneo.cs.shared.model.IllegalConfigurationException;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.lang.NonNull;

/**
 * Initializes Spring with values from ConfigSeeder.
 * Properties are added with the lowest priority, so every other property source can still override them.
 */
public class ConfigSeederStartupInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

  public void initialize(@NonNull final ConfigurableApplicationContext applicationContext) {
    // The existence check comes first, so a missing file only produces the warning in the else
    // branch.
    if (ConfigSeederStartupInitializer.class.getResource("/config-client.json") != null) {
      final ConfigurationValueProviderConfig config = ConfigurationValueProviderConfigReader.fromClassPathFile("/config-client.json");
      try {
        config.validate();
        final ConfigurationValueProvider configProvider = new ConfigurationValueProvider(config);
        // The property source must be registered before the refresh flag is read, because that
        // flag can then also come from ConfigSeeder values.
        initializePropertySource(applicationContext, configProvider);
        initializeContextRefreshEvent(applicationContext, configProvider);
      } catch (final IllegalConfigurationException e) {
        Logger.getLogger(getClass()).warn("Incomplete configuration to setup ConfigSeeder client. No values will be retrieved from ConfigSeeder. Message: {}", e.getMessage());
      }
    } else {
      Logger.getLogger(getClass()).warn("Unable to locate /config-client.json - Skipping");
    }
  }

  private void initializePropertySource(final ConfigurableApplicationContext applicationContext, final ConfigurationValueProvider configProvider) {
    final ConfigSeederPropertySource configSeederPropertySource = new ConfigSeederPropertySource(configProvider);
    final ConfigurableEnvironment environment = applicationContext.getEnvironment();
    final MutablePropertySources propertySources = environment.getPropertySources();
    // addLast places this source after every source registered so far, so any of them wins on a
    // key of the same name.
    propertySources.addLast(configSeederPropertySource);
  }

  private void initializeContextRefreshEvent(final ConfigurableApplicationContext applicationContext, final ConfigurationValueProvider configProvider) {
    final ConfigurableEnvironment environment = applicationContext.getEnvironment();
    // Null when the property is unset; Boolean.TRUE.equals treats null as disabled, so refresh
    // only happens when it is explicitly set to true.
    final Boolean contextRefreshEnabled = environment.getProperty("configclient.enable.contextrefresh", Boolean.class);
    if (Boolean.TRUE.equals(contextRefreshEnabled)) {
      // Each notification refreshes the whole context, whichever keys changed.
      configProvider.subscribe(keys -> applicationContext.refresh());
    }
  }

}
