/*
 * Runs the shared Spring initializer tests with a JSON settings file named config-client.json and
 * the refresh flag configclient.enable.contextrefresh, and adds one case for a missing file.
 */
package ch.oneo.cs.client.spring;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class ConfigSeederStartupInitializerTest extends AbstractConfigSeederStartupInitializerTest {

    @Override
    protected ApplicationContextInitializer<ConfigurableApplicationContext> initializer() {
        return new ConfigSeederStartupInitializer();
    }

    @Override
    protected Path writeSettings(Path classpathRoot, String serverUrl) throws Exception {
        // Beyond what the shared tests need, one retry with no wait keeps a failing fetch short.
        return Files.writeString(classpathRoot.resolve("config-client.json"),
                "{\"serverUrl\": \"" + serverUrl + "\", \"apiKey\": \"demo-api-key\", \"tenantKey\": \"demo\", \"environmentKey\": \"PROD\", "
                + "\"initializationMode\": \"EAGER\", \"refreshMode\": \"TIMER\", \"refreshCycle\": 2001, \"maxRetries\": 1, \"retryWaitTime\": 0, "
                + "\"configurations\": [{\"configurationGroupKey\": \"app\", \"selectionMode\": \"LATEST_RELEASED\"}, {\"configurationGroupKey\": \"db\"}]}");
    }

    @Override
    protected String refreshFlag() {
        return "configclient.enable.contextrefresh";
    }

    @Test
    void withoutTheFileTheApplicationStartsWithoutServerValues() throws Exception {
        // The cleanup uses deleteIfExists, so removing the file here does not break it; without
        // the file the context still starts, with no config-seeder source and no app.greeting.
        Files.delete(settingsFile);
        try (ClassPathXmlApplicationContext context = start(Map.of())) {
            assertFalse(context.getEnvironment().getPropertySources().contains("config-seeder"));
            assertNull(context.getEnvironment().getProperty("app.greeting"));
        }
    }
}
