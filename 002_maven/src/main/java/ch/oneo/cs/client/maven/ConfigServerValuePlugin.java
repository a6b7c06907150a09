/*
 * Maven goal that, by default in the initialize phase, fetches key/value pairs from a
 * configuration server and copies them into the current project's properties for later build
 * steps. execute asks fetchConfiguration to turn the injected plugin parameters into a client
 * configuration, validates it, and hands it to a ConfigurationValueProvider. It then reads the
 * provider's values and fails the build if the provider reports it is not initialized. Optional
 * tuning parameters are forwarded only when set, so the client builder's own defaults apply
 * otherwise.
 */
package ch.oneo.cs.client.maven;

import ch.oneo.cs.client.ConfigurationValueProvider;
import ch.oneo.cs.client.ConfigurationValueProviderConfig;
import ch.oneo.cs.client.InitializationMode;
import ch.oneo.cs.client.RefreshMode;
import ch.oneo.cs.shared.model.ConfigurationEntryRequestDto;
import ch.oneo.cs.shared.model.ConfigurationRequestDto;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Binding to INITIALIZE places the goal ahead of the later standard lifecycle phases, so
 * properties it sets are in the project model before those phases run.
 */
@Mojo(name = "fetch", defaultPhase = LifecyclePhase.INITIALIZE, requiresProject = true, threadSafe = true)
public class ConfigServerValuePlugin extends AbstractMojo {

    /**
     * Injected current project, whose Properties object receives every fetched value in execute.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    /**
     * URL of the ConfigServer instance.
     */
    @Parameter(property = "serverUrl", required = true)
    private String serverUrl;

    /**
     * API key required to authenticate against the ConfigServer instance.
     */
    @Parameter(property = "apiKey", required = true)
    private String apiKey;

    /**
     * Tenant identifier.
     */
    @Parameter(property = "tenant", required = true)
    private String tenant;

    /**
     * Target environment.
     */
    @Parameter(property = "environment", required = true)
    private String environment;

    /**
     * Configuration groups from whom values should be selected.
     */
    @Parameter(property = "configurationGroups", required = true)
    private List<ConfigurationGroupMavenConfiguration> configurationGroups;

    /**
     * DateTime to be used to select values.
     */
    @Parameter(property = "dateTime")
    private String dateTime;

    /**
     * Application version to be used to select values.
     */
    @Parameter(property = "version")
    private String version;

    /**
     * Additional context to be used to select values.
     */
    @Parameter(property = "context")
    private String context;

    /**
     * This and the four Integer parameters below stay null when not configured; a null value is
     * skipped in fetchConfiguration rather than passed to the builder.
     */
    @Parameter(property = "refreshCycle")
    private Integer refreshCycle;

    @Parameter(property = "retryWaitTime")
    private Integer retryWaitTime;

    @Parameter(property = "maxRetries")
    private Integer maxRetries;

    @Parameter(property = "connectionTimeout")
    private Integer connectionTimeout;

    @Parameter(property = "readTimeout")
    private Integer readTimeout;

    @Override
    public void execute() throws MojoFailureException {

        // Building the configuration can itself throw, for example on an unparsable dateTime, and
        // that happens outside the try block below.
        ConfigurationValueProviderConfig configurationValueProviderConfig = fetchConfiguration();

        // Validation runs before any connection is made, so bad parameters stop the build without
        // contacting the server.
        try {
            configurationValueProviderConfig.validate();
        } catch (IllegalArgumentException e) {
            // Rethrowing as MojoFailureException makes Maven report an ordinary build failure
            // carrying only the validation message.
            throw new MojoFailureException(e.getMessage());
        }

        final Properties projectProperties = project.getProperties();

        final ConfigurationValueProvider configProvider = new ConfigurationValueProvider(configurationValueProviderConfig);
        // Values are read before the initialized check below, but nothing is copied until that
        // check passes, so a failed fetch leaves the project properties untouched.
        final Map<String, String> properties = configProvider.getProperties();

        if (!configProvider.isInitialized()) {
            throw new MojoFailureException("Could not fetch values from configuration server");
        }

        getLog().info("Provide properties:");

        // Only keys are logged, never values, and put replaces any existing project property with
        // the same key, so server values override values defined in the project.
        properties.forEach((key, value) -> {
            getLog().info("- " + key);
            projectProperties.put(key, value);
        });
    }

    /**
     * Maps the flat plugin parameters onto the request DTOs and the client builder. The
     * initialization and refresh modes are always fixed here, not configurable.
     */
    private ConfigurationValueProviderConfig fetchConfiguration() {

        // A missing configurationGroups list becomes an empty request list instead of a null. Each
        // configured group yields one entry with its key, version number and selection mode, so
        // two groups produce two entries in the same order.
        final List<ConfigurationEntryRequestDto> configurationGroups = (this.configurationGroups == null) ? Collections.emptyList()
                : this.configurationGroups
                .stream()
                .map(cg -> ConfigurationEntryRequestDto.builder()
                        .configurationGroupKey(cg.getKey())
                        .configurationGroupVersionNumber(cg.getNumber())
                        .selectionMode(cg.getSelectionMode())
                        .build())
                .collect(Collectors.toList());

        // A null or empty dateTime is sent as null; any other text must be an ISO-8601 local
        // date-time accepted by LocalDateTime.parse, and a value without a time part throws
        // DateTimeParseException.
        final ConfigurationRequestDto configurationRequest = ConfigurationRequestDto.builder()
                .environmentKey(environment)
                .tenantKey(tenant)
                .dateTime(StringUtils.isEmpty(dateTime) ? null : LocalDateTime.parse(dateTime))
                .version(version)
                .context(context)
                .configurations(configurationGroups)
                .build();

        // EAGER initialization and MANUAL refresh are hard-coded, matching a build that fetches
        // once per run and needs the values immediately.
        ConfigurationValueProviderConfig.ConfigurationValueProviderConfigBuilder configurationValueProviderConfigBuilder = ConfigurationValueProviderConfig.builder()
                .serverUrl(serverUrl)
                .apiKey(apiKey)
                .initializationMode(InitializationMode.EAGER)
                .refreshMode(RefreshMode.MANUAL)
                .requestConfiguration(configurationRequest);

        // Each optional setting is applied only when non-null, leaving the builder's default
        // untouched otherwise; an explicit zero is still forwarded.
        if (refreshCycle != null) {
            configurationValueProviderConfigBuilder.refreshCylcle(refreshCycle);
        }

        if (retryWaitTime != null) {
            configurationValueProviderConfigBuilder.retryWaitTime(retryWaitTime);
        }

        if (maxRetries != null) {
            configurationValueProviderConfigBuilder.maxRetries(maxRetries);
        }

        if (connectionTimeout != null) {
            configurationValueProviderConfigBuilder.connectionTimeout(connectionTimeout);
        }

        if (readTimeout != null) {
            configurationValueProviderConfigBuilder.readTimeout(readTimeout);
        }

        // The returned object is not yet validated; execute does that before using it.
        return configurationValueProviderConfigBuilder.build();
    }

    /**
     * Plain accessors over the injected parameters; they return the fields as they are, so the
     * list getter exposes the same list instance.
     */
    public MavenProject getProject() {
        return project;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getTenant() {
        return tenant;
    }

    public String getEnvironment() {
        return environment;
    }

    public List<ConfigurationGroupMavenConfiguration> getConfigurationGroups() {
        return configurationGroups;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getVersion() {
        return version;
    }

    public String getContext() {
        return context;
    }

    public Integer getRefreshCycle() {
        return refreshCycle;
    }

    public Integer getRetryWaitTime() {
        return retryWaitTime;
    }

    public Integer getMaxRetries() {
        return maxRetries;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    /**
     * Setters let the goal's parameters be assigned directly, without Maven's parameter injection,
     * for example when the mojo is built in a test.
     */
    public void setProject(final MavenProject project) {
        this.project = project;
    }

    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setApiKey(final String apiKey) {
        this.apiKey = apiKey;
    }

    public void setTenant(final String tenant) {
        this.tenant = tenant;
    }

    public void setEnvironment(final String environment) {
        this.environment = environment;
    }

    public void setConfigurationGroups(final List<ConfigurationGroupMavenConfiguration> configurationGroups) {
        this.configurationGroups = configurationGroups;
    }

    public void setDateTime(final String dateTime) {
        this.dateTime = dateTime;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setContext(final String context) {
        this.context = context;
    }

    public void setRefreshCycle(final Integer refreshCycle) {
        this.refreshCycle = refreshCycle;
    }

    public void setRetryWaitTime(final Integer retryWaitTime) {
        this.retryWaitTime = retryWaitTime;
    }

    public void setMaxRetries(final Integer maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setConnectionTimeout(final Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(final Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

}
