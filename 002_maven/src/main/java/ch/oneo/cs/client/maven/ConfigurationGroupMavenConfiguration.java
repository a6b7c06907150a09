/*
 * Holds one entry of the plugin's group list, filled through the setters and read through the
 * getters: a group key plus an optional version number or selection mode. The plugin test gives
 * one group a selection mode and the other a number.
 */
package ch.oneo.cs.client.maven;

import ch.oneo.cs.shared.model.VersionedConfigurationGroupSelectionMode;

/**
 * One nested configuration group of the plugin's configurationGroups parameter: key, and
 * optionally number or selectionMode.
 */
public class ConfigurationGroupMavenConfiguration {
    private String key;
    private Integer number;
    private VersionedConfigurationGroupSelectionMode selectionMode;

    public String getKey() {
        return key;
    }

    public Integer getNumber() {
        return number;
    }

    public VersionedConfigurationGroupSelectionMode getSelectionMode() {
        return selectionMode;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setNumber(final Integer number) {
        this.number = number;
    }

    public void setSelectionMode(final VersionedConfigurationGroupSelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }
}
