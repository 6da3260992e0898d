package com.elverel.config;

import com.elverel.core.AppImpl;
import com.elverel.core.configuration.IApp;
import com.elverel.core.configuration.spring.AppConfigSpringEnvironmentAdapter;
import com.elverel.core.encryption.KeychainReencryptionRunner;
import com.elverel.core.localization.LocalizationResolver;
import com.elverel.core.spring.AutoConfig;
import com.elverel.domain.caching.ICacheInitializer;
import com.elverel.telemetry.client.TelemetryClient;
import com.elverel.telemetry.helper.TelemetryHelper;
import com.elverel.utils.threads.StandardRunnableDecoratorHelper;
import com.tableau.core.config.IAppConfig;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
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
                               "com.elverel.domain.caching", "com.elverel.service.discovery", "com.elverel.microservices"},
               excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE,
                                                      classes = {LocalizationResolver.class,
                                                                 KeychainReencryptionRunner.class,
                                                                 StandardRunnableDecoratorHelper.class}))
public class ServerMain {

    private static Logger       s_logger            = Logger.getLogger(ServerMain.class);

    public static final String  CONFIG_PROPERTIES   = "config.properties";
    private static final String DEFAULT_SETTINGS    = "file:config/app.properties";

    @Bean
    public IApp app() {
        return new AppImpl();
    }

    @Bean
    public IAppConfig appConfig(ConfigurableEnvironment environment) {
        return new AppConfigSpringEnvironmentAdapter(environment);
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
        messageSource.setFallbackToSystemLocale(false);
        return messageSource;
    }

    /**
     * Builds and refreshes the context over the settings file that config.properties names, which AppImpl reads too.
     */
    public static AnnotationConfigApplicationContext createContext() throws IOException {
        String settings = System.getProperty(CONFIG_PROPERTIES);
        if (settings == null) {
            settings = DEFAULT_SETTINGS;
            System.setProperty(CONFIG_PROPERTIES, settings);
        }

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new ResourcePropertySource(settings));
        context.register(ServerMain.class);
        context.refresh();
        context.getBean(ICacheInitializer.class).initializeCaches();
        return context;
    }

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = createContext();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            context.close();
            TelemetryClient.shutdown();
            stopped.countDown();
        }));
        TelemetryHelper.reportProcessLaunch(context.getBean(IAppConfig.class));
        s_logger.info("Server is up with settings " + System.getProperty(CONFIG_PROPERTIES));
        stopped.await();
    }
}
