/*
 * Resolves configuration values from a classpath application.properties file first and from a
 * server-backed ConfigurationValueProvider second; the provider is built from the classpath file
 * /config-client.json. getInstance hands out one lazily created shared instance, and lookups and
 * key listing combine both sources.
 */
package ch.oneo.cs.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class Config {
    private static final Logger logger = new Logger(Config.class);
    private static Config config;
    private final Properties localConfig = new Properties();
    private final ConfigurationValueProvider configProvider;

    public Config() {
        // getResourceAsStream gives null for a missing resource instead of throwing, so both the
        // null branch and the IOException branch leave localConfig empty.
        try (InputStream applicationPropertiesStream = Config.class.getResourceAsStream("/application.properties")) {
            if (applicationPropertiesStream == null) {
                logger.info("No application.properties found. Ignoring");
            } else {
                localConfig.load(applicationPropertiesStream);
            }
        } catch (IOException e) {
            logger.info("No application.properties found. Ignoring");
        }
        // The provider is built after the local file is read, and depending on its initialization
        // mode its constructor may already fetch remote values here.
        ConfigurationValueProviderConfig configurationValueProviderConfig = ConfigurationValueProviderConfigReader.fromClassPathFile("/config-client.json");
        configProvider = new ConfigurationValueProvider(configurationValueProviderConfig);
    }


    private String getLocalValue(String key) {
        return localConfig.getProperty(key);
    }

    private String getRemoteValue(String key) {
        return configProvider.getString(key);
    }

    /**
     * Synchronized so that concurrent first callers share a single instance instead of each
     * creating a provider.
     */
    public static synchronized Config getInstance() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    /**
     * Local properties shadow remote ones: a key present in both sources returns the
     * application.properties value, and the remote value is looked up only when it is absent
     * locally.
     */
    public String getString(String key) {
        String localValue = getLocalValue(key);
        if (localValue != null) {
            return localValue;
        }
        return getRemoteValue(key);
    }

    public Integer getInteger(String key) {
        String value = getString(key);
        if (value != null) {
            // Integer.valueOf throws NumberFormatException for text such as "60s" or " 5".
            return Integer.valueOf(value);
        } else {
            return null;
        }
    }

    public Set<String> getKeys() {
        // The TreeSet sorts the keys and keeps one copy of a key defined in both sources.
        Set<String> allKeys = new TreeSet<>();
        localConfig.keySet().forEach(entry -> allKeys.add(String.valueOf(entry)));
        allKeys.addAll(configProvider.getKeys());
        return allKeys;
    }



}
