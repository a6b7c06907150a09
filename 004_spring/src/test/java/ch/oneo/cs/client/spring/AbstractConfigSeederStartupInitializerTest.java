package ch.oneo.cs.client.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.oneo.cs.stubs.ConfigServerStub;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * The tests both Spring initializers share, against the stand-in: each part's test names its
 * initializer, writes its settings file onto the test classpath and names its refresh flag.
 */
public abstract class AbstractConfigSeederStartupInitializerTest {
    @TempDir
    Path tempDir;
    private Path data;
    private HttpServer standIn;
    protected Path settingsFile;

    protected abstract ApplicationContextInitializer<ConfigurableApplicationContext> initializer();

    /**
     * Writes the part's settings file into the classpath root: the server, EAGER, TIMER every 2001
     * ms, and the groups app (LATEST_RELEASED) and db for the environment PROD.
     */
    protected abstract Path writeSettings(Path classpathRoot, String serverUrl) throws Exception;

    protected abstract String refreshFlag();

    @BeforeEach
    void startStandInAndWriteSettings() throws Exception {
        data = Files.copy(Path.of("../stubs/sample-data.json"), tempDir.resolve("data.json"));
        standIn = ConfigServerStub.start(0, data);
        settingsFile = writeSettings(Path.of(getClass().getResource("/").toURI()), "http://localhost:" + standIn.getAddress().getPort());
    }

    @AfterEach
    void stopStandInAndRemoveSettings() throws Exception {
        standIn.stop(0);
        Files.deleteIfExists(settingsFile);
    }

    /**
     * A refreshable application context, started as an application registers the initializer.
     * Listeners are added before the first refresh, so later refreshes keep them.
     */
    protected ClassPathXmlApplicationContext start(Map<String, Object> applicationProperties, ApplicationListener<?>... listeners) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] {"/config-seeder-test-context.xml"}, false);
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("application", applicationProperties));
        Arrays.stream(listeners).forEach(context::addApplicationListener);
        initializer().initialize(context);
        context.refresh();
        return context;
    }

    private static String greeting(ConfigurableApplicationContext context) {
        return context.getBean(GreetingBean.class).getGreeting();
    }

    @Test
    void serverValuesArriveAsTheLastPropertySource() {
        try (ClassPathXmlApplicationContext context = start(Map.of("db.pool", "from the application"))) {
            assertEquals("config-seeder", context.getEnvironment().getPropertySources().stream().reduce((first, second) -> second).orElseThrow().getName());
            assertEquals("Hello", greeting(context));
            assertEquals("jdbc:postgresql://db.prod/app", context.getEnvironment().getProperty("db.url"));
            assertEquals("from the application", context.getEnvironment().getProperty("db.pool"));
        }
    }

    @Test
    void aChangedServerValueRefreshesOnlyTheContextWithTheFlag() throws Exception {
        // Beans are read only once the refresh on the timer thread has finished: a bean asked for
        // during the refresh would be made before its values are injected.
        CountDownLatch refreshes = new CountDownLatch(2);
        ApplicationListener<ContextRefreshedEvent> refreshCounter = event -> refreshes.countDown();
        try (ClassPathXmlApplicationContext refreshing = start(Map.of(refreshFlag(), "true"), refreshCounter); ClassPathXmlApplicationContext plain = start(Map.of())) {
            GreetingBean plainBean = plain.getBean(GreetingBean.class);
            Files.writeString(data, Files.readString(data).replace("\"Hello\", \"lastUpdate\": \"2026-01-10T09:00:00\"", "\"Howdy\", \"lastUpdate\": \"2026-03-01T09:00:00\""));

            assertTrue(refreshes.await(10, TimeUnit.SECONDS));
            long deadline = System.currentTimeMillis() + 10_000;
            while (!"Howdy".equals(plain.getEnvironment().getProperty("app.greeting")) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals("Howdy", greeting(refreshing));
            assertEquals("Howdy", plain.getEnvironment().getProperty("app.greeting"));
            assertSame(plainBean, plain.getBean(GreetingBean.class));
            assertEquals("Hello", plainBean.getGreeting());
        }
    }
}
