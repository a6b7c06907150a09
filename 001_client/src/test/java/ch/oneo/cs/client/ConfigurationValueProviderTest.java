/*
 * Exercises ConfigurationValueProvider and Config against the server ConfigServerStub starts once
 * for the class on a temporary copy of sample-data.json. Each test begins from a fresh copy of
 * that file and changes what the server answers by editing it in place, then reads through a
 * provider built from a written config file or from the classpath one. Failure cases use small
 * local HttpServers that answer with a fixed status after a delay. System properties set by a test
 * are cleared afterwards so they do not steer later providers.
 */
package ch.oneo.cs.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.oneo.cs.stubs.ConfigServerStub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

class ConfigurationValueProviderTest {

    /**
     * Static, so one directory serves the whole class: the data file the server reads and the
     * config file that provider rewrites both live here.
     */
    @TempDir
    static Path tempDir;
    private static Path data;
    private static HttpServer standIn;
    private static String standInUrl;

    @BeforeAll
    static void startStandIn() throws IOException {
        data = tempDir.resolve("data.json");
        Files.copy(Path.of("../stubs/sample-data.json"), data);
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        standIn = ConfigServerStub.start(0, data);
        standInUrl = "http://localhost:" + standIn.getAddress().getPort();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop(0);
    }

    @BeforeEach
    void resetData() throws IOException {
        // Undoes the previous test's edits, which would otherwise carry over because the server
        // keeps reading this same file.
        Files.copy(Path.of("../stubs/sample-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterEach
    void clearParameters() {
        // Both are set by some tests and would otherwise still apply to every provider built later
        // in the same JVM.
        System.clearProperty("configclient.server-url");
        System.clearProperty("configclient.initialization-mode");
    }

    private static void editData(String from, String to) throws IOException {
        // Replaces every occurrence in the whole file, so from must be specific enough to hit only
        // the intended entry; the listener tests add the neighbouring lastUpdate text to narrow
        // the match.
        Files.writeString(data, Files.readString(data).replace(from, to));
    }

    /** A provider as a program builds it, from a config file that asks for the latest app and db groups. */
    private static ConfigurationValueProvider provider(String url, String settings) throws IOException {
        // The settings argument is pasted in as raw JSON members, so it must be comma-separated
        // pairs with no trailing comma. With EAGER initialization the constructor already contacts
        // the server, which is why the refusal test gets its exception from this call.
        Path file = Files.writeString(tempDir.resolve("config-client.json"), "{\"serverUrl\": \"" + url + "\", \"apiKey\": \"demo-api-key\", "
                + "\"tenantKey\": \"demo\", \"configurationGroupKeys\": [\"app\", \"db\"], " + settings + "}");
        return new ConfigurationValueProvider(ConfigurationValueProviderConfigReader.fromFile(file.toString()));
    }

    /** Answers every request with the status after the delay, counting the requests. */
    private static HttpServer statusServer(int status, long delayMillis, AtomicInteger requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread per request counts each request as it arrives, even while earlier ones are
        // still sleeping.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                Thread.sleep(delayMillis);
                exchange.sendResponseHeaders(status, -1);
            } catch (InterruptedException | IOException e) {
                // the client gave up
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @ParameterizedTest
    @EnumSource(InitializationMode.class)
    void servesValuesFromClasspathConfigInEachInitializationMode(InitializationMode mode) {
        // The server URL and the mode come from system properties, so one classpath config file
        // serves every enum constant.
        System.setProperty("configclient.server-url", standInUrl);
        System.setProperty("configclient.initialization-mode", mode.name());
        ConfigurationValueProvider provider = new ConfigurationValueProvider(ConfigurationValueProviderConfigReader.fromClassPathFile("/config-client.json"));

        // The classpath config selects other group versions than the provider helper does: it
        // yields "Hello" where the helper's config yields "Hello again".
        assertEquals("Hello", provider.getString("app.greeting"));
        assertEquals(30, provider.getInteger("app.timeout"));
        assertEquals(Set.of("app.greeting", "app.timeout", "db.url", "db.pool"), provider.getKeys());
        assertEquals(Map.of("app.greeting", "Hello", "app.timeout", "30", "db.url", "jdbc:postgresql://db.prod/app", "db.pool", "10"), provider.getProperties());
        assertEquals("2026-01-20T08:00:00", provider.getValues().get("db.pool").getLastUpdateAsString());
        assertEquals(standInUrl + "/external/configurations:app,db:PROD", provider.getName());
        assertTrue(provider.isInitialized());
    }

    @Test
    void asynchronousInitializationRunsOnADaemonThread() throws Exception {
        ConfigurationValueProvider provider = provider(standInUrl, "\"initializationMode\": \"EAGER_ASYNC\", \"refreshMode\": \"MANUAL\"");
        assertEquals("Hello again", provider.getString("app.greeting"));
        // The submitted task reports on the executor's own thread; a daemon thread does not keep
        // the JVM alive after the test.
        assertTrue(provider.getExecutor().submit(() -> Thread.currentThread().isDaemon()).get());
    }

    @Test
    void manualRefreshFetchesOnlyWhenForced() throws IOException {
        ConfigurationValueProvider provider = provider(standInUrl, "\"initializationMode\": \"EAGER\", \"refreshMode\": \"MANUAL\"");
        editData("Hello again", "Hi again");
        // MANUAL mode keeps serving the values fetched at start until forcedRefresh is called.
        assertEquals("Hello again", provider.getString("app.greeting"));
        provider.forcedRefresh();
        assertEquals("Hi again", provider.getString("app.greeting"));
    }

    @Test
    void lazyRefreshFetchesOnReadOnceTheCycleHasPassed() throws IOException {
        ConfigurationValueProvider provider = provider(standInUrl, "\"initializationMode\": \"LAZY\", \"refreshMode\": \"LAZY\"");
        assertEquals("Hello again", provider.getString("app.greeting"));
        editData("Hello again", "Hi again");
        assertEquals("Hello again", provider.getString("app.greeting"));
        // A zero cycle means the cycle has already passed, so the next read fetches.
        provider.setRefresh(0);
        assertEquals("Hi again", provider.getString("app.greeting"));
    }

    @Test
    void lazyRefreshLetsListenersReadTheNewValues() throws IOException {
        ConfigurationValueProvider provider = provider(standInUrl, "\"initializationMode\": \"EAGER\", \"refreshMode\": \"LAZY\"");
        List<String> seen = new ArrayList<>();
        // The listener reads the provider itself, so the value it records shows whether it is
        // notified after the new values are in place.
        provider.subscribe(keys -> seen.add(provider.getString("app.greeting")));
        // Both the value and its lastUpdate change; with a 500 ms cycle the refresh happens only
        // on the read after the sleep.
        editData("\"Hello again\", \"lastUpdate\": \"2026-02-01T09:00:00\"", "\"Hi again\", \"lastUpdate\": \"2026-03-01T09:00:00\"");
        provider.setRefresh(500);
        // Runs the block on a separate thread and fails the test if it takes more than 5 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            Thread.sleep(500);
            assertEquals("Hi again", provider.getString("app.greeting"));
        });
        assertEquals(List.of("Hi again"), seen);
    }

    @Test
    void timerRefreshFetchesInTheBackground() throws Exception {
        ConfigurationValueProvider provider = provider(standInUrl, "\"initializationMode\": \"EAGER\", \"refreshMode\": \"TIMER\", \"refreshCycle\": 2001");
        editData("Hello again", "Hi again");
        long deadline = System.currentTimeMillis() + 8000;
        // Polls every 100 ms for up to 8 seconds instead of sleeping a fixed time.
        while (!"Hi again".equals(provider.getString("app.greeting")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("Hi again", provider.getString("app.greeting"));
    }

    @Test
    void timerIsKeptWhileTheServerIsUnreachableAndRestoredOnceDead() throws IOException {
        int freePort;
        // Binds a port and releases it at once, leaving a local port nobody listens on, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // No retries and no wait make each failed fetch return at once.
        ConfigurationValueProvider provider = provider("http://localhost:" + freePort, "\"initializationMode\": \"LAZY\", \"refreshMode\": \"TIMER\", \"maxRetries\": 0, \"retryWaitTime\": 0");
        provider.setRefresh(1000);
        // The number of timer threads must not grow across three failed reads, each of which
        // returns null.
        long timerThreads = timerThreads();
        for (int read = 0; read < 3; read++) {
            assertNull(provider.getString("app.greeting"));
        }
        assertEquals(timerThreads, timerThreads());

        // Once the provider's timer is cancelled, a read replaces it with a new Timer; that one is
        // cancelled so its thread does not outlive the test.
        Timer deadTimer = provider.getTimer();
        deadTimer.cancel();
        provider.getString("app.greeting");
        assertNotSame(deadTimer, provider.getTimer());
        provider.getTimer().cancel();
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("config-reload-timer")).count();
    }

    @Test
    void listenersAreToldOfChangedAndVanishedKeysUntilUnsubscribed() throws IOException {
        ConfigurationValueProvider provider = provider(standInUrl, "\"initializationMode\": \"EAGER\", \"refreshMode\": \"MANUAL\"");
        List<Set<String>> notifications = new ArrayList<>();
        KeyUpdateListener listener = notifications::add;
        assertTrue(provider.subscribe(listener));

        editData("\"Hello again\", \"lastUpdate\": \"2026-02-01T09:00:00\"", "\"Hello again\", \"lastUpdate\": \"2026-03-01T09:00:00\"");
        editData("{\"key\": \"db.pool\", \"value\": \"10\"", "{\"key\": \"db.size\", \"value\": \"10\"");
        provider.forcedRefresh();
        assertEquals(List.of(Set.of("app.greeting", "db.pool")), notifications);

        assertTrue(provider.unsubscribe(listener));
        editData("Hello again", "Hi again");
        editData("2026-02-01T09:00:00", "2026-04-01T09:00:00");
        provider.forcedRefresh();
        assertEquals("Hi again", provider.getString("app.greeting"));
        assertEquals(1, notifications.size());
    }

    @ParameterizedTest
    @CsvSource({"401, Not authorized.", "403, Invalid credentials.", "404, URL not served.", "400, Invalid parameters.", "503, Invalid parameters."})
    void refusedRequestsEndInInvalidConfiguration(int status, String message) throws IOException {
        HttpServer server = statusServer(status, 0, new AtomicInteger());
        try {
            InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                    () -> provider("http://localhost:" + server.getAddress().getPort(), "\"initializationMode\": \"EAGER\", \"refreshMode\": \"MANUAL\""));
            // The full message is the failure text, so a mismatch shows what arrived.
            assertTrue(e.getMessage().endsWith(message), e.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void slowOrMissingServerIsRetriedMaxRetriesTimesThenLeftUninitialized() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        // Each request is answered after 1000 ms, well past the 200 ms read timeout, so every
        // attempt times out: maxRetries 2 gives 1 + 2 = 3 requests.
        HttpServer slowServer = statusServer(200, 1000, requests);
        String slowUrl = "http://localhost:" + slowServer.getAddress().getPort();
        try {
            long start = System.currentTimeMillis();
            ConfigurationValueProvider provider = provider(slowUrl, "\"initializationMode\": \"EAGER\", \"refreshMode\": \"MANUAL\", "
                    + "\"maxRetries\": 2, \"retryWaitTime\": 0, \"readTimeout\": 200");
            assertEquals(3, requests.get());
            // With retryWaitTime 0 the three 200 ms timeouts take about 600 ms, under the 2000 ms
            // bound.
            assertTrue(System.currentTimeMillis() - start < 2000, "retryWaitTime 0 was not in place for the first fetch");
            // Running out of retries leaves the provider uninitialized instead of throwing.
            assertFalse(provider.isInitialized());
            // maxRetries 0 means a single attempt, taking the count from 3 to 4.
            provider(slowUrl, "\"initializationMode\": \"EAGER\", \"refreshMode\": \"MANUAL\", \"maxRetries\": 0, \"retryWaitTime\": 0, \"readTimeout\": 200");
            assertEquals(4, requests.get());
        } finally {
            slowServer.stop(0);
        }
        // With the server stopped the connection itself fails, and the provider again ends
        // uninitialized without an exception.
        ConfigurationValueProvider down = provider(slowUrl, "\"initializationMode\": \"EAGER\", \"refreshMode\": \"MANUAL\", \"maxRetries\": 1, \"retryWaitTime\": 0");
        assertFalse(down.isInitialized());
    }

    @Test
    void configPrefersApplicationPropertiesOverServerValues() {
        System.setProperty("configclient.server-url", standInUrl);
        Config config = Config.getInstance();
        // application.properties wins over the server for app.greeting, keys only the server has
        // still come through, local.only comes only from the file, and getKeys is the union of
        // both.
        assertEquals("Hello from application.properties", config.getString("app.greeting"));
        assertEquals("jdbc:postgresql://db.prod/app", config.getString("db.url"));
        assertEquals(30, config.getInteger("app.timeout"));
        assertEquals(7, config.getInteger("local.only"));
        assertNull(config.getString("no.such.key"));
        assertEquals(Set.of("app.greeting", "app.timeout", "db.url", "db.pool", "local.only"), config.getKeys());
    }
}
