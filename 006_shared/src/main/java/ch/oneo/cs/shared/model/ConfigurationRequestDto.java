/*
 * Envelope for a configuration query: tenant, environment, context, version and date-time, plus
 * the list of group entries. validate checks the envelope first and then each entry, so the first
 * failing check throws ConfigServerIllegalArgumentException.
 */
package ch.oneo.cs.shared.model;

import ch.oneo.cs.shared.exceptions.ConfigServerIllegalArgumentException;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@Builder
public class ConfigurationRequestDto {

    // envelope information
    private String tenantKey;
    private String environmentKey;
    private String context;

    private String version;
    private LocalDateTime dateTime;
    @Builder.Default
    private List<ConfigurationEntryRequestDto> configurations = new LinkedList<>();

    public void validate() {
        // Null means no environment; only a blank value such as "" or " " is rejected.
        if (environmentKey != null && environmentKey.trim().length() == 0) {
            throw new ConfigServerIllegalArgumentException("environment should either be null or have a value (length > 0)",
                    "validation.external.configurationrequest.missingenvironment");
        }
        if (configurations == null || configurations.size() == 0) {
            throw new ConfigServerIllegalArgumentException("configurations should have at least one element",
                    "validation.external.configurationrequest.missingconfiguration");

        }
        // Indices are zero-based and follow list order, so the second entry reports 1.
        int i = 0;
        for (ConfigurationEntryRequestDto configurationGroup : configurations) {
            configurationGroup.validate(i++);
        }
    }

    public ConfigurationRequestDto() {
        configurations = new LinkedList<>();
    }
}
