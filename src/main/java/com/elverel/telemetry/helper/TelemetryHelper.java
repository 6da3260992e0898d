package com.elverel.telemetry.helper;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.telemetry.client.DeploymentInfo;
import com.elverel.telemetry.client.IComputedPropertiesSettings;
import com.elverel.telemetry.client.IEventReporter;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.StartupInfo;
import com.elverel.telemetry.client.TelemetryClient;
import com.elverel.telemetry.client.TelemetryEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;
import com.elverel.telemetry.client.TsmOnlineDeploymentInfo;
import com.elverel.telemetry.client.TsmOnpremDeploymentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public final class TelemetryHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(TelemetryHelper.class);

    static final String SESSION_ID_PROPERTY = "session_id";

    /**
     * Exactly 22 characters, each a letter, digit, '_' or '-'. Anchors make any longer, shorter or
     * padded value fail to match.
     */
    private static final Pattern SESSION_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{22}$");

    private final Environment m_environment;

    /**
     * Must stay volatile for the double-checked locking in getInstance. Otherwise another thread
     * could see a non-null reference to a partly constructed helper.
     */
    private static volatile TelemetryHelper s_instance;

    private static Object s_lock = new Object();

    /**
     * Reporter used to send telemetry events; a no-op reporter when telemetry is unavailable.
     */
    private final IEventReporter m_reporter;

    /**
     * Default IEventReporter used when we do not report telemetry event.
     * This can happen when telemetry is turned off or before we insatitate the IAppConfig or when an error occurs during initialization.
     */
    private static IEventReporter s_noOpReporter = new IEventReporter()
    {
        @Override
        public void report(TelemetryEvent event)
        {
        }
    };

    /**
     * TelemetryHelper private constructor.
     *
     * @param appConfig Application configuration; without it a NoOp reporter is used.
     */
    private TelemetryHelper(IAppConfig appConfig)
    {
        // Defaults for every early exit. The finally block assigns both final fields exactly once
        // on each path: normal, early return or exception.
        IEventReporter reporter = s_noOpReporter;
        Environment environment = null;
        try
        {
            // Without appConfig we may not have the information we need to accurately log, so a NoOp reporter is kept.
            if (appConfig == null)
            {
                LOG.warn("{} appConfig == null", Environment.LOG_PREFIX);
                // The finally block still runs, so the instance keeps the no-op reporter and a
                // null environment.
                return;
            }

            // Instatiate the Environment this will hold on the non-static information required for us to send an event.
            environment = new Environment(appConfig);

            // Only set up a real reporter when telemetry is enabled.
            if (environment.shouldAllowTelemetry())
            {
                // Instatiating Telemetry Client
                StartupInfo startupInfo = new StartupInfo(environment.getTelemetryEndpoint());

                IComputedPropertiesSettings cps = startupInfo.getComputedPropertiesSettings();

                DeploymentInfo deploymentInfo = null;
                if (environment.isOnSaaS())
                {
                    deploymentInfo = new TsmOnlineDeploymentInfo(
                            environment.getServiceName(),
                            environment.getPodName(),
                            environment.getPodUUID());
                }
                else
                {
                    deploymentInfo = new TsmOnpremDeploymentInfo(environment.getServiceName(), environment.getClusterId());
                }
                cps.setDeploymentInfo(deploymentInfo);

                cps.setProductVersion(environment.getProductVersion());

                //Updates product family, if we can.
                environment.setProductFamily(cps);

                //Use the gateway public host as the host name
                cps.setHostName(environment.getGatewayPublicHost());

                //Start reporter
                TelemetryClient.start(startupInfo);

                // Keeping a valid connection to the client reporter.
                final IEventReporter clientReporter = TelemetryClient.getReporter();

                /*
                * Various copies that java will make a local reference to,
                * which are used to configure the returned event reporter
                * so that it does not depend on the appConfig
                */
                final Environment env = environment;
                // The falcon instance is looked up once, here, and reused for every later event.
                // It is only read when running on SaaS and not public.
                final String falconInstance = isCloud(environment) ? environment.getFalconInstance() : null;
                if ( isCloud(environment) && falconInstance == null)
                {
                    LOG.warn( "{} Falcon instance could not be determined", Environment.LOG_PREFIX );
                }
                reporter = new IEventReporter()
                {
                    @Override
                    public void report(TelemetryEvent e)
                    {
                        // Precondition: only ProductUsageEvent instances may be reported. Any
                        // other TelemetryEvent throws ClassCastException here.
                        ProductUsageEvent event = (ProductUsageEvent) e;
                        if (env.isApproved(event))
                        {
                            // The public check comes first. A public deployment that is also on
                            // SaaS gets no falcon_instance and no session_id.
                            if (env.isPublic())
                            {
                                // Stamp product_feature_family = TABLEAU_PUBLIC
                                e.setProperty("product_feature_family", "TABLEAU_PUBLIC");
                            }
                            else if (env.isOnSaaS())
                            {
                                // Stamp product_feature_family = TABLEAU_CLOUD
                                e.setProperty("product_feature_family", "TABLEAU_CLOUD");

                                // Stamp falcon instance (falcon host name) - only include when available
                                if (falconInstance != null)
                                {
                                    e.setProperty("falcon_instance", falconInstance);
                                }

                                // Stamp session ID on authenticated events
                                TelemetryHelper.stampSessionId(e);
                            }
                            else
                            {
                                // Stamp product_feature_family = TABLEAU_SERVER
                                e.setProperty("product_feature_family", "TABLEAU_SERVER");
                            }

                            // Forward event to TelemetryClient
                            clientReporter.report(event);
                        }
                    }
                };

                // If for some reason we got here we can inform the user.
                LOG.info("{} Product usage telemetry is enabled", Environment.LOG_PREFIX);
            }
            else
            {
                LOG.info("{} Telemetry is not enabled", Environment.LOG_PREFIX);
            }
        }
        // We do not want the product to crash if we are not successful. Instead we should catch the exception, report the failure.
        // Since we do not have a reporter object, we will report thourgh logging.
        catch (Throwable e)
        {
            // Catching Throwable also covers Errors, so a failure anywhere, including
            // TelemetryClient.start, leaves a no-op reporter. The null environment then makes
            // shouldAllowTelemetry and isHostedProduct return false.
            LOG.warn("{} Failed to initialize TelemetryHelper: ", Environment.LOG_PREFIX, e);
            reporter = s_noOpReporter;
            environment = null;
        }
        finally
        {
            // Report initialized reporter to instance.
            m_reporter = reporter;

            // Report initialized environment to instance.
            m_environment = environment;
        }
    }

    //Condition under which we should stamp the falcon instance onto telemetry events
    private static boolean isCloud( Environment environment )
    {
      return environment.isOnSaaS() && !environment.isPublic();
    }

    /**
     * A session_id already set on the event is kept and never overwritten.
     */
    private static void stampSessionId(TelemetryEvent event) {
        // will provide a way for callers to override the session ID set on an event
        if (event.getPropertyValueAsString(SESSION_ID_PROPERTY) != null) {
            return;
        }

        String sessionId = getCurrentSessionId();
        if (sessionId != null) {
            event.setProperty(SESSION_ID_PROPERTY, sessionId);
        }
    }

    static String getCurrentSessionId()
    {
        // No request is bound to the current thread.
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        // Null on threads with no bound request, such as background work, so those events carry no
        // session ID.
        if (request == null) {
            return null;
        }

        Object user;
        try {
            user = request.getAttribute(IAuthenticatedUser.class.getName(), RequestAttributes.SCOPE_REQUEST);
        } catch (IllegalStateException e) {
            // The request attributes are no longer accessible, so there is no authenticated user to use.
            return null;
        }

        if (!(user instanceof IAuthenticatedUser)) {
            // No authenticated user on this request.
            return null;
        }

        // IDs that are null or don't match SESSION_ID_PATTERN are dropped rather than sent.
        String sessionId = ((IAuthenticatedUser) user).getSessionId();
        // Checking the validity of the session ID to make sure that it's safe to pass onto Telemetry.
        if (sessionId == null || !SESSION_ID_PATTERN.matcher(sessionId).matches()) {
            return null;
        }

        return sessionId;
    }

    /**
     * Throws until some getInstance call has created the singleton. The returned helper may still
     * hold the no-op reporter.
     */
    public static TelemetryHelper getInstantiatedInstance() throws TelemetryReporterNotCreatedException
    {
        if (s_instance == null)
        {
            LOG.error("Telemetry reporter has not been instantiated");
            throw new TelemetryReporterNotCreatedException("Telemetry Reporter can only be instantiated with and IAppConfig object");
        }

        return s_instance;
    }

    /**
     * Only the first call's appConfig is used. Later calls return the same instance whatever they
     * pass, so a null on the first call leaves telemetry off for the life of the process.
     */
    public static TelemetryHelper getInstance(IAppConfig appConfig)
    {
        if (s_instance == null)
        {
            synchronized (s_lock)
            {
                if (s_instance == null)
                {
                    s_instance = new TelemetryHelper(appConfig);
                }
            }
        }
        return s_instance;
    }

    /**
     * activeLicenses must not be null. A missing key still sends "[]". Otherwise a set {a, b} is
     * sent as "[a, b]", in the set's iteration order.
     */
    public static void reportLicensingEnvironment(IAppConfig appConfig, Map<String, Set<String>> activeLicenses) {
        TelemetryHelper telemetryHelper = TelemetryHelper.getInstance(appConfig);

        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory("licensing_environment"));
        List<String> fulfillmentIDs = new ArrayList<String>(activeLicenses.getOrDefault("fulfillment_ids", Collections.emptySet()));
        List<String> atrChainIDs = new ArrayList<String>(activeLicenses.getOrDefault("atr_chain_ids", Collections.emptySet()));
        if (fulfillmentIDs != null) {
            event.setProperty("fulfillment_ids", fulfillmentIDs.toString());
        }
        if (atrChainIDs != null) {
            event.setProperty("atr_chain_ids", atrChainIDs.toString());
        }

        telemetryHelper.getEventReporter().report(event);

    }
    public static void reportProcessLaunch(IAppConfig appConfig) {
        TelemetryHelper telemetryHelper = TelemetryHelper.getInstance(appConfig);

        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory("process_launch"));
        // The real reporter exists only when the environment allowed telemetry at construction. If
        // that answer is unchanged, a delivered event always has opt_in true.
        event.setProperty("opt_in", telemetryHelper.shouldAllowTelemetry());
        telemetryHelper.getEventReporter().report(event);
    }

    // Getters

    /**
     * Method to access the initialized reporter in the instance.
     * @return m_reporter
     */
    public IEventReporter getEventReporter()
    {
        // Never null; the no-op reporter when telemetry is off or setup failed.
        return m_reporter;
    }

    public boolean shouldAllowTelemetry() {
        return m_environment != null && m_environment.shouldAllowTelemetry();
    }

    public boolean isHostedProduct() {
        return m_environment != null && m_environment.isOnSaaS();
    }
}
