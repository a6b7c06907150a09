/*
 * Plain holder for tenant key, group key and version strings.
 */
package ch.oneo.cs.shared.model;

public class ConfigurationGroupTo {
    private String tenantKey;
    private String configurationGroupKey;
    private String version;
}
