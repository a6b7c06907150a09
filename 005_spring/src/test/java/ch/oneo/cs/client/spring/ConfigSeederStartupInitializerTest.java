/*
 * Runs the shared Spring initializer tests with a YAML settings file named configseeder.yaml and
 * the refresh flag configseeder.client.enablecontextrefresh.
 */
package ch.oneo.cs.client.spring;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

class ConfigSeederStartupInitializerTest extends AbstractConfigSeederStartupInitializerTest {

    @Override
    protected ApplicationContextInitializer<ConfigurableApplicationContext> initializer() {
        return new ConfigSeederStartupInitializer();
    }

    @Override
    protected Path writeSettings(Path classpathRoot, String serverUrl) throws Exception {
        // The lines are joined with newlines and the final empty string ends the file with one;
        // each "- " starts a group entry, and the two-space indent nests the entries under
        // configurations.
        return Files.writeString(classpathRoot.resolve("configseeder.yaml"), String.join("\n",
                "serverUrl: " + serverUrl,
                "apiKey: demo-api-key",
                "tenantKey: demo",
                "environmentKey: PROD",
                "initializationMode: EAGER",
                "refreshMode: TIMER",
                "refreshCycle: 2001",
                "maxRetries: 1",
                "retryWaitTime: 0",
                "configurations:",
                "  - configurationGroupKey: app",
                "    selectionMode: LATEST_RELEASED",
                "  - configurationGroupKey: db",
                ""));
    }

    @Override
    protected String refreshFlag() {
        return "configseeder.client.enablecontextrefresh";
    }
}
