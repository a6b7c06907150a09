/*
 * Holds the settings a configuration client needs, with Lombok generating accessors and a builder.
 * A builder that leaves a field unset gets the defaults EAGER_ASYNC, TIMER, 500 and 2000.
 * validate() then checks the required values before use.
 */
package ch.oneo.cs.client;

import ch.oneo.cs.shared.model.ConfigurationRequestDto;
import ch.oneo.cs.shared.model.IllegalConfigurationException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ConfigurationValueProviderConfig {


    @Builder.Default
    private InitializationMode initializationMode = InitializationMode.EAGER_ASYNC;
    @Builder.Default
    private RefreshMode refreshMode = RefreshMode.TIMER;

    private String serverUrl;
    private String apiKey;
    private Integer refreshCylcle;
    private Integer maxRetries;
    private Integer retryWaitTime;

    @Builder.Default
    private Integer connectionTimeout = 500;
    @Builder.Default
    private Integer readTimeout = 2000;

    private ConfigurationRequestDto requestConfiguration;


    /**
     * Throws on the first missing value. A builder setter can set a defaulted field to null, so
     * the modes and timeouts are checked too. serverUrl only needs to begin with "http", so
     * "https" URLs pass. refreshCylcle, maxRetries and retryWaitTime may stay null. The two
     * timeout checks throw IllegalArgumentException rather than IllegalConfigurationException.
     */
    public void validate() {
        if (initializationMode == null) {
            throw new IllegalConfigurationException("initialization mode should not be null");
        }
        if (refreshMode == null) {
            throw new IllegalConfigurationException("refreshMode should not be null");
        }

        if (serverUrl == null || !serverUrl.startsWith("http")) {
            throw new IllegalConfigurationException("serverUrl not well defined");
        } else {
            if (requestConfiguration == null) {
                throw new IllegalConfigurationException("requestConfiguration not defined");
            }
            if (apiKey == null) {
                throw new IllegalConfigurationException("apiKey not defined");
            }
            if (connectionTimeout == null) {
                throw new IllegalArgumentException("connectionTimout unknown");
            }
            if (readTimeout == null) {
                throw new IllegalArgumentException("readTimeout unknown");
            }
        }

    }


}
