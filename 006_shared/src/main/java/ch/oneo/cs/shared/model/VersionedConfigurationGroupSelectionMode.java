/*
 * Ways to pick a group version: newest, newest released, or explicit number.
 */
package ch.oneo.cs.shared.model;

public enum VersionedConfigurationGroupSelectionMode {
    LATEST,
    LATEST_RELEASED,
    VERSION_NUMBER
}
