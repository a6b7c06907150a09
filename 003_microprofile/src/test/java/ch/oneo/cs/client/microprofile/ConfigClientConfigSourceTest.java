/*
 * Checks that MicroProfile Config finds ConfigClientConfigSource on its own and serves the
 * server's values through it, ranked below system properties, and that a refused server URL adds
 * no source at all. The server URL reaches the client as a system property.
 */
package ch.oneo.cs.client.microprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.oneo.cs.stubs.ConfigServerStub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.StreamSupport;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.spi.ConfigProviderResolver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigClientConfigSourceTest {

    private HttpServer standIn;

    @BeforeEach
    void startStandIn(@TempDir Path tempDir) throws IOException {
        standIn = ConfigServerStub.start(0, Files.copy(Path.of("../stubs/sample-data.json"), tempDir.resolve("data.json")));
        System.setProperty("configclient.server-url", "http://localhost:" + standIn.getAddress().getPort());
    }

    @AfterEach
    void releaseConfig() {
        // Releasing the config makes the next getConfig build a fresh one, so each test sees
        // sources set up for its own properties.
        ConfigProviderResolver.instance().releaseConfig(ConfigProvider.getConfig());
        System.clearProperty("configclient.server-url");
        // db.pool is set by one test and would otherwise outrank the server value in the next.
        System.clearProperty("db.pool");
        standIn.stop(0);
    }

    private static boolean hasConfigClientSource(Config config) {
        return StreamSupport.stream(config.getConfigSources().spliterator(), false).anyMatch(ConfigClientConfigSource.class::isInstance);
    }

    @Test
    void serverValuesArriveThroughTheDiscoveredSource() {
        System.setProperty("db.pool", "from a system property");
        Config config = ConfigProvider.getConfig();

        assertTrue(hasConfigClientSource(config));
        assertEquals("Hello", config.getValue("app.greeting", String.class));
        assertEquals("jdbc:postgresql://db.prod/app", config.getValue("db.url", String.class));
        // The system property beats the server's value for db.pool.
        assertEquals("from a system property", config.getValue("db.pool", String.class));
        // Keys from the server also appear among the property names.
        assertTrue(StreamSupport.stream(config.getPropertyNames().spliterator(), false).anyMatch("app.timeout"::equals));
    }

    @Test
    void refusedConfigurationAddsNoSource() {
        // Overrides the URL set before the test; an ftp URL is refused.
        System.setProperty("configclient.server-url", "ftp://localhost");
        Config config = ConfigProvider.getConfig();

        assertFalse(hasConfigClientSource(config));
        assertFalse(config.getOptionalValue("app.greeting", String.class).isPresent());
    }
}
