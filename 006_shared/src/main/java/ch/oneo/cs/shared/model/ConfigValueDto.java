/*
 * Carries one configuration value with its type and last-update text; Lombok generates the
 * accessors.
 */
package ch.oneo.cs.shared.model;

import lombok.Data;

@Data
public class ConfigValueDto {
    private String key;
    private String value;
    private ConfigurationValueType type;
    private String lastUpdateAsString;
}
