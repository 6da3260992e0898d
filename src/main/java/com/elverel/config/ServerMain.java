package com.elverel.config;

import com.elverel.core.AppImpl;
import com.elverel.core.configuration.IApp;
import com.elverel.core.configuration.spring.AppConfigSpringEnvironmentAdapter;
import com.elverel.core.spring.AutoConfig;
import com.elverel.domain.caching.ICacheInitializer;
import com.elverel.domain.content.standin.ReencryptableKeychainTable;
import com.elverel.domain.site.standin.SiteContextDecoratorStandIn;
import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.standin.SystemUserServiceStandIn;
import com.elverel.telemetry.client.TelemetryClient;
import com.elverel.telemetry.helper.TelemetryHelper;
import com.tableau.core.config.IAppConfig;
import com.tableau.threadutils.IRunnableDecorator;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * Starts the server: builds the Spring context over the settings file and keeps running until stopped.
 * The settings file is named by the system property config.properties (a URL), by default config/app.properties.
 */
@Configuration
@Import({DbConfig.class, AutoConfig.class})
@ComponentScan(basePackages = {"com.elverel.core", "com.elverel.dbcache", "com.elverel.utils",
                               "com.elverel.domain.caching", "com.elverel.service.discovery", "com.elverel.microservices"})
public class ServerMain {

    private static Logger       s_logger            = Logger.getLogger(ServerMain.class);

    public static final String  CONFIG_PROPERTIES   = "config.properties";
    private static final String DEFAULT_SETTINGS    = "file:config/app.properties";

    /** The keychain tables of the stand-in content services (stubs/), by the names KeychainReencryptionRunner asks for. */
    private static final String[][] REENCRYPTABLE_TABLES = {
        {"reencryptableDatasource", "datasources"},
        {"reencryptableFlow", "flows"},
        {"reencryptableSystemUser", "system_users"},
        {"reencryptableManagedKeychain", "managed_keychains"},
        {"reencryptableWorkbook", "workbooks"},
        {"reencryptableAnalyticsExtensionsConfig", "external_service_connections"},
        {"reencryptableInternalCredential", "internal_credentials"},
        {"reencryptablePublishedConnectionRevision", "published_connection_revisions"},
        {"reencryptableSiteKeychain", "site_keychains"},
        {"reencryptableKeychainEntry", "keychain_entries"}};

    @Bean
    public IApp app() {
        return new AppImpl();
    }

    @Bean
    public IAppConfig appConfig(ConfigurableEnvironment environment) {
        return new AppConfigSpringEnvironmentAdapter(environment);
    }

    /** Stand-in (stubs/) for the larger server's system user service, over the system_users table. */
    @Bean
    public ISystemUserService systemUserService(@Qualifier("workgroupDataSource") DataSource dataSource) {
        return new SystemUserServiceStandIn(dataSource);
    }

    /** Stand-in (stubs/) for the larger server's site context decoration: this program has no site context. */
    @Bean
    public IRunnableDecorator siteContextDecorator() {
        return new SiteContextDecoratorStandIn();
    }

    /**
     * The UI strings (messages*.properties) that LocalizedStrings reads; a missing key comes back as the key itself.
     */
    @Bean
    public ResourceBundleMessageSource messageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.setBasename("messages");
        messageSource.setDefaultEncoding("UTF-8");
        messageSource.setUseCodeAsDefaultMessage(true);
        // A locale without its own bundle falls back to messages.properties, not to the bundle of
        // the JVM default locale.
        messageSource.setFallbackToSystemLocale(false);
        return messageSource;
    }

    /**
     * Builds and refreshes the context over the settings file that config.properties names, which AppImpl reads too.
     */
    public static AnnotationConfigApplicationContext createContext() throws IOException {
        // When config.properties is unset, the default is written back before refresh. AppImpl
        // reads the same property, so it opens the same file as the property source below.
        String settings = System.getProperty(CONFIG_PROPERTIES);
        if (settings == null) {
            settings = DEFAULT_SETTINGS;
            System.setProperty(CONFIG_PROPERTIES, settings);
        }

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst gives the settings file precedence over system properties and environment
        // variables with the same keys.
        context.getEnvironment().getPropertySources().addFirst(new ResourcePropertySource(settings));
        context.register(ServerMain.class);
        for (String[] reencryptable : REENCRYPTABLE_TABLES) {
            // Registered before refresh, so these beans exist when the context wires dependencies.
            context.registerBean(reencryptable[0], ReencryptableKeychainTable.class, reencryptable[1]);
        }
        context.refresh();
        // Runs after refresh, when every bean the cache initializer needs is built. A failure here
        // propagates out of createContext and main.
        context.getBean(ICacheInitializer.class).initializeCaches();
        return context;
    }

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = createContext();
        // Holds the main thread until the shutdown hook has closed the context and telemetry.
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            context.close();
            TelemetryClient.shutdown();
            stopped.countDown();
        }));
        // Reported after the hook is registered, so telemetry is shut down even if the process is
        // stopped right after launch.
        TelemetryHelper.reportProcessLaunch(context.getBean(IAppConfig.class));
        s_logger.info("Server is up with settings " + System.getProperty(CONFIG_PROPERTIES));
        stopped.await();
    }
}
