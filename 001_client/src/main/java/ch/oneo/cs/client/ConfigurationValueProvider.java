/*
 * Fetches configuration values from a server through ConfigurationValueRestClient, caches them as
 * a map whose reference is swapped on each successful fetch, and refreshes them on reads or from a
 * daemon timer. The constructor validates the settings, keeps the refresh and retry values only
 * when they fall in range, and then runs the first fetch immediately, on a background thread, or
 * on the first read. Every read goes through getValueMap, which runs the one-time initialization
 * and then checks staleness against lastSynchronization. refreshValues is the only fetch path: a
 * CountDownLatch marks a running fetch so that other callers skip it or wait, and after each
 * successful fetch subscribed listeners are told which keys changed or disappeared.
 */
package ch.oneo.cs.client;

import ch.oneo.cs.shared.model.ConfigValueDto;
import ch.oneo.cs.shared.model.ConfigurationEntryRequestDto;
import ch.oneo.cs.shared.model.ConfigurationRequestDto;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class ConfigurationValueProvider {
    private final Logger logger = new Logger(ConfigurationValueProvider.class);

    private RefreshMode refreshMode = RefreshMode.MANUAL;
    /**
     * A count of 1 means a fetch is running and 0 means none is. It starts at 1 but the
     * constructor resets it before any fetch. refreshValues replaces it under the object lock and
     * counts it down in its finally block.
     */
    private volatile CountDownLatch refreshLatch = new CountDownLatch(1);
    /**
     * Set only after a successful fetch, so an initialization that fails is tried again on the
     * next read.
     */
    private boolean initialized = false;
    /**
     * Refresh period in milliseconds; the constructor replaces the default only with a configured
     * value above 2000.
     */
    private int refresh = 60000;
    /**
     * Number of retries after the first request; only configured values from 0 to 9 replace the
     * default.
     */
    private int maxRetries = 2;
    /**
     * Pause in milliseconds after a failed request; only configured values from 0 to 120000 are
     * taken.
     */
    private int retryWaitTime = 2000;
    private ConfigurationValueRestClient configurationValueRestClient;
    /**
     * Epoch milliseconds of the last successful fetch. The initial 0 makes isRefreshNeeded true
     * until the first fetch succeeds.
     */
    private long lastSynchronization = 0;
    private ConfigurationRequestDto configurationRequest;
    /**
     * Replaced as a whole by each successful fetch. It is volatile so that readers on other
     * threads see the newest map.
     */
    private volatile Map<String, ConfigValueDto> values = Collections.emptyMap();
    private Timer timer;
    // A daemon thread, like the timer's, so that a pending first fetch does not keep the JVM alive.
    private ExecutorService executor = Executors.newFixedThreadPool(1, runnable -> {
        final Thread thread = new Thread(runnable, "config-initialization");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The copy-on-write set lets listeners subscribe or unsubscribe while a notification iterates
     * over it, and it ignores duplicate listeners.
     */
    private Set<KeyUpdateListener> keyUpdateListeners = new CopyOnWriteArraySet<>();

    public ConfigurationValueProvider(ConfigurationValueProviderConfig configurationValueProviderConfig) throws InvalidConfigurationException {
        // Configuration validation
        configurationValueProviderConfig.validate();
        configurationRequest = configurationValueProviderConfig.getRequestConfiguration();
        configurationValueRestClient = new ConfigurationValueRestClient(configurationValueProviderConfig.getServerUrl(), configurationValueProviderConfig.getApiKey(),
                configurationValueProviderConfig.getConnectionTimeout(), configurationValueProviderConfig.getReadTimeout());

        // Refresh mode
        refreshMode = configurationValueProviderConfig.getRefreshMode();
        // Without this reset, the initial count of 1 would make the first refreshValues believe a
        // fetch was already running and return false.
        refreshLatch = new CountDownLatch(0);

        // Set refresh cycle
        if (configurationValueProviderConfig.getRefreshCylcle() != null && configurationValueProviderConfig.getRefreshCylcle() > 2000) {
            refresh = configurationValueProviderConfig.getRefreshCylcle();
        }

        // Set max retries
        if (configurationValueProviderConfig.getMaxRetries() != null && configurationValueProviderConfig.getMaxRetries() >= 0 && configurationValueProviderConfig.getMaxRetries() < 10) {
            maxRetries = configurationValueProviderConfig.getMaxRetries();
        }

        // Set retry waiting time
        if (configurationValueProviderConfig.getRetryWaitTime() != null && configurationValueProviderConfig.getRetryWaitTime() >= 0 && configurationValueProviderConfig.getRetryWaitTime() <= 120_000) {
            retryWaitTime = configurationValueProviderConfig.getRetryWaitTime();
        }

        // Initialization mode
        switch (configurationValueProviderConfig.getInitializationMode()) {
            // The constructor blocks until the first fetch ends, and an
            // InvalidConfigurationException from a 4xx answer propagates out of the constructor.
            case EAGER: {
                initializeValues();
                break;
            }
            case EAGER_ASYNC: {
                // The fetch runs on the daemon executor thread. A read that arrives meanwhile
                // finds the latch at 1, so its initializeValues waits on the latch for this fetch.
                executor.submit(this::initializeValues);
                break;
            }
            // Nothing is fetched here; the first read through getValueMap performs the fetch.
            case LAZY: {
                break;
            }
            default: {
                throw new IllegalArgumentException("Initialization mode '" + configurationValueProviderConfig.getInitializationMode() + "' not known");
            }
        }

        // Timer for recurring reload
        if (RefreshMode.TIMER.equals(refreshMode)) {
            setupTimer();
        }
    }

    /**
     * The daemon timer first fires after one refresh period and then every period. The
     * isRefreshNeeded check skips a tick when a read-triggered fetch happened recently.
     */
    private void setupTimer() {
        // Timer for recurring reload
        timer = new Timer("config-reload-timer", true);
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (isRefreshNeeded()) {
                    refreshValues();
                }
            }
        }, refresh, refresh);
    }

    /**
     * Fetch values from server
     * @return true if the values were fetched, false if another fetching was already in progress or all tries failed
     */
    private boolean refreshValues() {
        // Checking and replacing the latch under the lock lets only one thread own a fetch at a
        // time.
        synchronized (this) {
            // Check if another fetching is in progress
            if(refreshLatch.getCount() == 1L) {
                logger.debug("Fetch already in progress. Ignored.");
                return false;
            }

            // Set total fetching waiting lock
            refreshLatch = new CountDownLatch(1);
        }

        try {
            String requestUrl = configurationValueRestClient.getRequestUrl();
            logger.debug("Start fetching values from '{}'", requestUrl);
            int tryCount = 1;

            // maxRetries counts the retries after the first attempt. With 2, there are three
            // requests, and each failure is followed by a retryWaitTime sleep.
            while(tryCount <= maxRetries + 1) {
                try {
                    // The previous map is kept so that notifyUpdates can compare it with the new
                    // one.
                    Map<String, ConfigValueDto> oldValues = values;
                    values = configurationValueRestClient.getProperties(configurationRequest);
                    lastSynchronization = System.currentTimeMillis();
                    notifyUpdates(oldValues, values);
                    return true;
                } catch (RequestTimedOutException | TechnicalException e) {
                    logger.warn("Could not fetch values from '" + requestUrl + "'. Retry again", e);
                    tryCount++;
                    // The sleep also follows the last failed try, and an interrupted sleep is only
                    // logged before the loop continues.
                    try { Thread.sleep(retryWaitTime); } catch (InterruptedException e1) { logger.warn("Thread interrupted. Retry fetching values"); }
                } catch (ConfigurationValueServerHttpStatusException statusException) {
                    if (statusException.getStatusCode() >= 500) {
                        logger.warn("Could not fetch values from '" + requestUrl + "'. Got error '" + statusException.getStatusCode() + "'", statusException);
                    }
                    if (statusException.getStatusCode() == 401) {
                        throw new InvalidConfigurationException("URL '" + requestUrl + "' could not be fetched. Not authorized.");
                    } else  if (statusException.getStatusCode() == 403) {
                        throw new InvalidConfigurationException("URL '" + requestUrl + "' could not be fetched. Invalid credentials.");
                    } else  if (statusException.getStatusCode() == 404) {
                        throw new InvalidConfigurationException("URL '" + requestUrl + "' could not be fetched. URL not served.");
                    } else if (statusException.getStatusCode() >= 300) {
                        throw new InvalidConfigurationException("URL '" + requestUrl + "' could not be fetched. Invalid parameters.");
                    } else {
                        logger.error("Got status code '" + statusException.getStatusCode() + "' which have not be handled");
                        throw new IllegalStateException("Not supported status code '" + statusException.getStatusCode() + "'");
                    }
                }
            }
            // values and lastSynchronization are unchanged, so the data stays stale and the next
            // read or tick tries again.
            logger.info("Could not fetch values from '{}' within '{}' tries with wait time '{}'", requestUrl, maxRetries+1, retryWaitTime);
            return false;
        } finally {
            logger.debug("Fetching values finished");
            // Release total refresh lock
            refreshLatch.countDown();
        }
    }

    /**
     * Reports keys of the old map that are missing from the new map or whose last-update string
     * changed. Keys that appear only in the new map are not reported, so the first fetch against
     * the empty map notifies no one.
     */
    private void notifyUpdates(Map<String, ConfigValueDto> oldValues, Map<String, ConfigValueDto> values) {
        Set<String> keys = oldValues.keySet();
        Set<String> updatedKeys = new HashSet<>();
        for (String key: keys) {
            ConfigValueDto oldValue = oldValues.get(key);
            ConfigValueDto newValue = values.get(key);
            if (newValue == null || !oldValue.getLastUpdateAsString().equals(newValue.getLastUpdateAsString())) {
                updatedKeys.add(key);
            }
        }
        if(updatedKeys.size() > 0) {
            logger.info("New values received for keys: '{}'", String.join("','", updatedKeys));
            Set<String> updatedKeysUnmodifiable = Collections.unmodifiableSet(updatedKeys);
            // Listeners run synchronously on the fetching thread, after lastSynchronization is
            // updated, so a listener that reads values does not start another fetch.
            keyUpdateListeners.forEach(listener -> listener.onUpdatedKeys(updatedKeysUnmodifiable));
        }
    }

    /**
     * Returns false when the listener is already subscribed.
     */
    public boolean subscribe(KeyUpdateListener listener) {
        return keyUpdateListeners.add(listener);
    }

    public boolean unsubscribe(KeyUpdateListener listener) {
        return keyUpdateListeners.remove(listener);
    }

    /** Get values. If necessary, the values will be reloaded */
    private Map<String, ConfigValueDto> getValueMap() {
        // Initialization must come first: before any successful fetch, lastSynchronization is 0
        // and checkAndReload would otherwise start a second fetch in LAZY mode.
        initializeValues();
        checkAndReload();

        return values;
    }

    private void initializeValues() {
        if (!initialized) {
            if(refreshValues()) {
                initialized = true;
            }
            try {
                // If another thread is already fetching, refreshValues returns false and this
                // waits for that fetch. The caller then sees its result, or the empty map if it
                // failed.
                refreshLatch.await();
            } catch (InterruptedException e) {
                logger.warn("Thread interrupted. Maybe values are not yet ready.");
            }
        }
    }

    /**
     * In MANUAL mode neither branch acts, so values change only through forcedRefresh.
     */
    private void checkAndReload() {
        if(isRefreshNeeded()) {
            if(RefreshMode.LAZY.equals(refreshMode)) {
                // If refresh is necessary, request latest values from provider
                if(!refreshValues()) {
                    // If there is already a reload in progress the calling thread will wait until the reader finished
                    try { refreshLatch.await(); } catch (InterruptedException e) { logger.warn("Thread interrupted."); }
                }
            } else if(RefreshMode.TIMER.equals(refreshMode) && (lastSynchronization + refresh + refresh < System.currentTimeMillis())) {
                // A timer whose thread has died refuses new tasks. A live timer that only fails to
                // fetch takes this empty task and is kept, so no further timer thread is started.
                if (timer != null) {
                    try {
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                            }
                        }, 0);
                        return;
                    } catch (IllegalStateException e) {
                        // Dead: restored below.
                    }
                }
                logger.warn("Timer seems to be dead. Restore");
                setupTimer();
            }
        }
    }

    private boolean isRefreshNeeded() {
        // The 100 ms margin lets a timer tick that arrives slightly early still count as due. With
        // a period of 60000, a refresh is due after 59900 ms.
        return (lastSynchronization + refresh - 100L) < System.currentTimeMillis();
    }

    public String getString(String key) {
        // Unknown keys return null.
        ConfigValueDto configValueDto = getValueMap().get(key);
        return configValueDto != null ? configValueDto.getValue() : null;
    }

    public Integer getInteger(String key) {
        String value = getString(key);
        return value == null ? null : Integer.valueOf(value) ;
    }

    public Set<String> getKeys() {
        return Collections.unmodifiableSet(getValueMap().keySet());
    }

    public Map<String, String> getProperties() {
        // Collectors.toMap throws NullPointerException when a ConfigValueDto holds a null value.
        return getValueMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getValue()));
    }

    public Map<String, ConfigValueDto> getValues() {
        return Collections.unmodifiableMap(getValueMap());
    }

    /**
     * Fetches in any mode, including MANUAL. If a fetch is already running it returns at once
     * without waiting for it.
     */
    public void forcedRefresh() {
        refreshValues();
    }

    public String getName() {
        // Produces a string such as serverUrl:groupA,groupB:environmentKey, with the group keys in
        // request order.
        return getConfigurationValueRestClient().getRequestUrl() + ":" +
                getConfigurationRequest().getConfigurations().stream()
                        .map(ConfigurationEntryRequestDto::getConfigurationGroupKey).collect(Collectors.joining(",")) + ":" +
                getConfigurationRequest().getEnvironmentKey();
    }

    public Logger getLogger() {
        return this.logger;
    }

    public RefreshMode getRefreshMode() {
        return this.refreshMode;
    }

    public CountDownLatch getRefreshLatch() {
        return this.refreshLatch;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public int getRefresh() {
        return this.refresh;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public int getRetryWaitTime() {
        return this.retryWaitTime;
    }

    public ConfigurationValueRestClient getConfigurationValueRestClient() {
        return this.configurationValueRestClient;
    }

    public long getLastSynchronization() {
        return this.lastSynchronization;
    }

    public ConfigurationRequestDto getConfigurationRequest() {
        return this.configurationRequest;
    }

    public Timer getTimer() {
        return this.timer;
    }

    public ExecutorService getExecutor() {
        return this.executor;
    }

    public Set<KeyUpdateListener> getKeyUpdateListeners() {
        return this.keyUpdateListeners;
    }

    public void setRefreshMode(final RefreshMode refreshMode) {
        this.refreshMode = refreshMode;
    }

    /**
     * The timer period is fixed when the timer is scheduled, so a new value affects only staleness
     * checks until setupTimer runs again.
     */
    public void setRefresh(final int refresh) {
        this.refresh = refresh;
    }

    public void setMaxRetries(final int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setRetryWaitTime(final int retryWaitTime) {
        this.retryWaitTime = retryWaitTime;
    }
}
