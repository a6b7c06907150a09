/*
 * One requested configuration group: a required key, plus an optional version number and selection
 * mode. ConfigurationRequestDto calls validate with the entry's list position, and that position
 * becomes the message argument of any error; getSelectionMode supplies a default when no mode was
 * set.
 */
package ch.oneo.cs.shared.model;

import ch.oneo.cs.shared.exceptions.ConfigServerIllegalArgumentException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConfigurationEntryRequestDto {
    private String configurationGroupKey;
    private Integer configurationGroupVersionNumber;
    private VersionedConfigurationGroupSelectionMode selectionMode;

    void validate(final int index) {
        // A key made only of whitespace, such as "  ", trims to length 0 and is rejected like
        // null.
        if (configurationGroupKey == null || configurationGroupKey.trim().length() == 0) {
            throw new ConfigServerIllegalArgumentException("configurationGroupKey should not be null or empty", "validation.external.configurationentry.missinggroupkey", index);
        }

        // Version 3 with mode LATEST throws; version 3 with VERSION_NUMBER or no mode passes, and
        // with no version any mode passes.
        if (configurationGroupVersionNumber != null && selectionMode != null && !VersionedConfigurationGroupSelectionMode.VERSION_NUMBER.equals(selectionMode)) {
            throw new ConfigServerIllegalArgumentException("search by version number should not have selection mode set", "validation.external.configurationentry.versionorselection", index);

        }

    }

    // Without an explicit mode, a given version number selects by number, otherwise the latest group is used
    public VersionedConfigurationGroupSelectionMode getSelectionMode() {
        if (selectionMode != null) {
            return selectionMode;
        }
        if (configurationGroupVersionNumber != null) {
            return VersionedConfigurationGroupSelectionMode.VERSION_NUMBER;
        }
        return VersionedConfigurationGroupSelectionMode.LATEST;
    }
}
