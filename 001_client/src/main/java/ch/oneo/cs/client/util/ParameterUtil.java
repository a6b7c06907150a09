package ch.oneo.cs.client.util;

import java.util.Locale;

/**
 * Reads a setting from outside the configuration file: the Java system property of that name,
 * else the environment variable named by the key upper-cased with '.' and '-' turned into '_'
 * (configclient.server-url becomes CONFIGCLIENT_SERVER_URL), else null.
 */
public final class ParameterUtil {

    private ParameterUtil() {
    }

    public static String getParameter(final String key) {
        final String systemProperty = System.getProperty(key);
        if (systemProperty != null) {
            return systemProperty;
        }
        return System.getenv(key.toUpperCase(Locale.ROOT).replace('.', '_').replace('-', '_'));
    }
}
