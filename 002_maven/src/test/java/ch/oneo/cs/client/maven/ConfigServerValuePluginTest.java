/*
 * Runs ConfigServerValuePlugin against a fresh server from ConfigServerStub in each test and
 * checks what lands in the Maven project's properties and how failures end the build. Settings the
 * plugin would get from the POM are set through its setters by the plugin helper.
 */
package ch.oneo.cs.client.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.oneo.cs.client.InvalidConfigurationException;
import ch.oneo.cs.shared.model.VersionedConfigurationGroupSelectionMode;
import ch.oneo.cs.stubs.ConfigServerStub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigServerValuePluginTest {

    private HttpServer standIn;
    private String standInUrl;

    @BeforeEach
    void startStandIn(@TempDir Path tempDir) throws IOException {
        // Each test gets its own data copy and server, so the failure test can stop its server
        // without affecting the others.
        Path data = Files.copy(Path.of("../stubs/sample-data.json"), tempDir.resolve("data.json"));
        standIn = ConfigServerStub.start(0, data);
        standInUrl = "http://localhost:" + standIn.getAddress().getPort();
    }

    @AfterEach
    void stopStandIn() {
        standIn.stop(0);
    }

    private static ConfigurationGroupMavenConfiguration group(String key, Integer number, VersionedConfigurationGroupSelectionMode selectionMode) {
        ConfigurationGroupMavenConfiguration group = new ConfigurationGroupMavenConfiguration();
        group.setKey(key);
        group.setNumber(number);
        group.setSelectionMode(selectionMode);
        return group;
    }

    private static ConfigServerValuePlugin plugin(String serverUrl, String apiKey) {
        ConfigServerValuePlugin plugin = new ConfigServerValuePlugin();
        plugin.setProject(new MavenProject());
        plugin.setServerUrl(serverUrl);
        plugin.setApiKey(apiKey);
        plugin.setTenant("demo");
        plugin.setEnvironment("PROD");
        // app is chosen by selection mode and db by version number 1, which is why db.url and
        // db.pool differ from the values the client tests expect.
        plugin.setConfigurationGroups(List.of(group("app", null, VersionedConfigurationGroupSelectionMode.LATEST_RELEASED), group("db", 1, null)));
        plugin.setMaxRetries(1);
        // One retry with no wait keeps the unreachable-server case short.
        plugin.setRetryWaitTime(0);
        return plugin;
    }

    @Test
    void fetchedValuesBecomeProjectProperties() throws MojoFailureException {
        ConfigServerValuePlugin plugin = plugin(standInUrl, "demo-api-key");
        // A property set beforehand is replaced by the server value.
        plugin.getProject().getProperties().setProperty("app.greeting", "overwritten");
        plugin.execute();

        Properties properties = plugin.getProject().getProperties();
        assertEquals("Hello", properties.getProperty("app.greeting"));
        assertEquals("jdbc:h2:mem:one", properties.getProperty("db.url"));
        assertEquals("5", properties.getProperty("db.pool"));
    }

    @Test
    void refusedSettingsOrServerFailTheBuild() {
        // An ftp URL is refused as a setting, surfacing as MojoFailureException with a fixed
        // message.
        MojoFailureException refusedSettings = assertThrows(MojoFailureException.class, () -> plugin("ftp://localhost", "demo-api-key").execute());
        assertEquals("serverUrl not well defined", refusedSettings.getMessage());

        // A refused API key surfaces as the client's InvalidConfigurationException itself, not
        // wrapped in MojoFailureException.
        assertThrows(InvalidConfigurationException.class, () -> plugin(standInUrl, "wrong-key").execute());

        // Stopping the server turns the next run into a fetch failure with its own message.
        standIn.stop(0);
        MojoFailureException unreachable = assertThrows(MojoFailureException.class, () -> plugin(standInUrl, "demo-api-key").execute());
        assertEquals("Could not fetch values from configuration server", unreachable.getMessage());
    }
}
