/*
 * Checks ConfigurationRequestDto.validate: which requests it lets pass, and which message code and
 * entry index it reports for each one it refuses.
 */
package ch.oneo.cs.shared.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.oneo.cs.shared.exceptions.ConfigServerIllegalArgumentException;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationRequestDtoTest {

    /**
     * Builds one request entry from a group key, a version number and a selection mode, any of
     * which may be null.
     */
    private static ConfigurationEntryRequestDto entry(String key, Integer number, VersionedConfigurationGroupSelectionMode mode) {
        return ConfigurationEntryRequestDto.builder().configurationGroupKey(key).configurationGroupVersionNumber(number).selectionMode(mode).build();
    }

    private static ConfigServerIllegalArgumentException refused(ConfigurationRequestDto request) {
        return assertThrows(ConfigServerIllegalArgumentException.class, request::validate);
    }

    @Test
    void validRequestPasses() {
        // A null environment passes. So do a number with no mode, a number with VERSION_NUMBER,
        // and LATEST with no number.
        assertDoesNotThrow(ConfigurationRequestDto.builder().environmentKey(null)
                .configurations(List.of(entry("app", 3, null), entry("db", 3, VersionedConfigurationGroupSelectionMode.VERSION_NUMBER),
                        entry("web", null, VersionedConfigurationGroupSelectionMode.LATEST)))
                .build()::validate);
    }

    @Test
    void blankEnvironmentAndMissingConfigurationsAreRefused() {
        // An environment of only whitespace counts as missing, even though the entry list is
        // valid.
        ConfigServerIllegalArgumentException blankEnvironment = refused(ConfigurationRequestDto.builder().environmentKey("  ")
                .configurations(List.of(entry("app", null, null))).build());
        assertEquals("validation.external.configurationrequest.missingenvironment", blankEnvironment.getMessageCode());

        // A request without entries is refused with the same code, whether it comes from the
        // builder or from the no-argument constructor.
        assertEquals("validation.external.configurationrequest.missingconfiguration", refused(ConfigurationRequestDto.builder().build()).getMessageCode());
        assertEquals("validation.external.configurationrequest.missingconfiguration", refused(new ConfigurationRequestDto()).getMessageCode());
    }

    @Test
    void entryErrorsCarryTheEntryIndex() {
        ConfigServerIllegalArgumentException missingKey = refused(ConfigurationRequestDto.builder()
                .configurations(List.of(entry("app", null, null), entry(" ", null, null))).build());
        assertEquals("validation.external.configurationentry.missinggroupkey", missingKey.getMessageCode());
        // The argument is the zero-based position of the bad entry: the blank key is second in the
        // list, so the argument is 1.
        assertArrayEquals(new Object[] {1}, missingKey.getMessageArguments());

        ConfigServerIllegalArgumentException numberWithMode = refused(ConfigurationRequestDto.builder()
                .configurations(List.of(entry("app", 3, VersionedConfigurationGroupSelectionMode.LATEST))).build());
        // A version number combined with LATEST is refused. The entry is first in the list, so the
        // reported index is 0.
        assertEquals("validation.external.configurationentry.versionorselection", numberWithMode.getMessageCode());
        assertArrayEquals(new Object[] {0}, numberWithMode.getMessageArguments());
    }
}
