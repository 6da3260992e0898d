/*
 * Builds the Spring beans for the workgroup PostgreSQL persistence layer: a DBCP connection pool,
 * a Hibernate-backed JPA entity manager factory and a JPA transaction manager, with transactions
 * applied through AspectJ weaving. The features.FastFailover flag decides the pool's shape. With
 * the flag off, one pool connects to jdbc.url. With it on, a WorkgroupRoutingDataSource holds one
 * pool per host name and picks among them at run time. entityManagerFactory takes whatever
 * workgroupDataSource returns, and transactionManager wraps the factory it builds, so the three
 * beans form one chain. Pool settings come from the Spring Environment, while the flag, SSL and
 * two-host settings come from IApp.
 */
package com.elverel.config;

import com.elverel.core.configuration.IApp;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.log4j.Logger;
import org.hibernate.dialect.PostgreSQL9Dialect;
import org.hibernate.jpa.HibernatePersistenceProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement(mode = AdviceMode.ASPECTJ)
public class DbConfig {

    private static Logger       s_logger                    = Logger.getLogger(DbConfig.class);

    /**
     * Keys for the single-host routing setup; WorkgroupRoutingDataSource also reads pgsql.host to
     * choose its current route.
     */
    public static final String  PGSQL_HOST                  = "pgsql.host";
    public static final String  PGSQL_PORT                  = "pgsql.port";
    /**
     * Keys for the two-host setup; the presence of pgsql0.host in IApp's properties alone selects
     * it in workgroupRoutingDataSource.
     */
    public static final String  PGSQL0_HOST                 = "pgsql0.host";
    public static final String  PGSQL0_PORT                 = "pgsql0.port";
    public static final String  PGSQL1_HOST                 = "pgsql1.host";
    public static final String  PGSQL1_PORT                 = "pgsql1.port";
    private static final String PGSQL_SSL_ENABLED           = "pgsql.ssl.enabled";
    public static final String  FAST_FAILOVER_FEATURE_FLAG  = "features.FastFailover";

    private static final String JDBC_URL_FORMAT = "jdbc:postgresql://%s:%d/workgroup%s";
    private static final String POSTGRES_SSL_ENABLED_SUFFIX = "?ssl=true";

    @Resource
    public Environment          m_environment;

    @Autowired
    private IApp                m_app;

    /**
     * Public and static so the flag can be tested with any IApp, without a DbConfig instance.
     */
    public static boolean isFastFailoverFeatureOn(IApp app) {
        return app.getBool(FAST_FAILOVER_FEATURE_FLAG);
    }

    /*
     * Creates and configures a new BasicDataSource, using values from the environment.
     * The caller will typically set the connection URL.
     */
    private BasicDataSource basicDataSource() {
        s_logger.warn("Environment object: " + m_environment);

        // Each call returns a new, separate pool, and the caller sets that pool's own URL.
        BasicDataSource ds = new BasicDataSource();

        // jdbc common properties
        ds.setDriverClassName(m_environment.getRequiredProperty("jdbc.driverClassName"));
        // getRequiredProperty throws when a key is absent, so startup fails instead of building a
        // pool without a driver or credentials.
        ds.setUsername(m_environment.getRequiredProperty("jdbc.username"));
        ds.setPassword(m_environment.getRequiredProperty("jdbc.password"));

        // Max total and max idle share jdbc.wg.connections, so opened connections up to the cap
        // can stay idle in the pool instead of being closed down to a smaller idle limit.
        ds.setMaxTotal(m_environment.getRequiredProperty("jdbc.wg.connections", Integer.class));
        ds.setMaxIdle(m_environment.getRequiredProperty("jdbc.wg.connections", Integer.class));
        ds.setValidationQuery("SELECT 1");

        // Lets callers unwrap a pooled connection to reach the driver's own connection object.
        ds.setAccessToUnderlyingConnectionAllowed(true);

        // How long a borrower waits for a free connection, once all jdbc.wg.connections are in
        // use, before DBCP throws.
        ds.setMaxWaitMillis(m_environment.getRequiredProperty("jdbc.wg.timeout", Integer.class));

        return ds;
    }

    /**
     * Each host gets its own pool, with the same settings apart from the URL.
     */
    private DataSource routingDataSource(String host, int port, boolean sslEnabled) {
        s_logger.info(String.format("Routing datasource on %s:%d", host, port));
        BasicDataSource ds = basicDataSource();
        ds.setUrl(getJdbcUrl(host, port, sslEnabled));
        return ds;
    }

    private String getJdbcUrl(String hostName, int port, boolean sslEnabled) {
        return String.format(JDBC_URL_FORMAT, hostName, port, sslEnabled ? POSTGRES_SSL_ENABLED_SUFFIX : "");
    }

    @Bean
    public DataSource workgroupDataSource() {
        // With the flag off, the URL comes straight from jdbc.url and the pgsql.* keys are not
        // read.
        if (!isFastFailoverFeatureOn(m_app)) {
            s_logger.info("Non-routing workgroup datasource");
            BasicDataSource ds = basicDataSource();
            ds.setUrl(m_environment.getRequiredProperty("jdbc.url"));

            return ds;
        }

        // Called through the @Configuration proxy, this returns the lazy routing bean, so that
        // bean is created only on this path.
        return workgroupRoutingDataSource();
    }

    @Bean
    @Lazy(true)
    public DataSource workgroupRoutingDataSource() {
        s_logger.info("Routing workgroup datasource");

        WorkgroupRoutingDataSource rds = new WorkgroupRoutingDataSource();
        Map<Object, Object> map = new HashMap<>();

        // One SSL setting applies to every host pool.
        boolean sslEnabled = m_app.getBool(PGSQL_SSL_ENABLED);

        // Only pgsql0.host is tested; the other three two-host keys are then read without any
        // presence check.
        boolean hasTwoDatasources = m_app.getProperties().containsKey(PGSQL0_HOST);

        if (hasTwoDatasources) {
            String firstHost = m_app.getString(PGSQL0_HOST);
            int firstPort = m_app.getInt(PGSQL0_PORT);

            String secondHost = m_app.getString(PGSQL1_HOST);
            int secondPort = m_app.getInt(PGSQL1_PORT);

            DataSource datasource1 = routingDataSource(firstHost, firstPort, sslEnabled);
            DataSource datasource2 = routingDataSource(secondHost, secondPort, sslEnabled);

            // Host names are the lookup keys and must match the pgsql.host value that
            // WorkgroupRoutingDataSource reads; if both hosts are the same string, the second pool
            // replaces the first in the map.
            map.put(firstHost, datasource1);
            map.put(secondHost, datasource2);

            // A lookup key that matches neither host falls back to the first pool under Spring's
            // default lenient fallback.
            rds.setDefaultTargetDataSource(datasource1);
        } else {
            // This branch reads host and port from the Environment rather than from IApp, and maps
            // only that one host.
            String host = m_environment.getRequiredProperty(PGSQL_HOST);
            int port = m_environment.getRequiredProperty(PGSQL_PORT, Integer.class);

            map.put(host, routingDataSource(host, port, sslEnabled));
        }

        rds.setTargetDataSources(map);

        return rds;
    }

    /*
     * Creates and configures an entity manager bean.
     */
    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory() {
        LocalContainerEntityManagerFactoryBean entityManagerFactoryBean = new LocalContainerEntityManagerFactoryBean();
        // Inside a @Configuration class this returns the container's workgroupDataSource bean
        // instead of building a second pool.
        entityManagerFactoryBean.setDataSource(workgroupDataSource());
        entityManagerFactoryBean.setPersistenceUnitName("workgroup");
        entityManagerFactoryBean.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        entityManagerFactoryBean.setPersistenceProviderClass(HibernatePersistenceProvider.class);
        // Entities are found only by scanning these packages, so a new entity package must be
        // listed here to be mapped.
        entityManagerFactoryBean.setPackagesToScan("com.elverel.core",
                                                   "com.elverel.domain.licensing",
                                                   "com.elverel.domain.content.entity",
                                                   "com.elverel.domain.online",
                                                   "com.elverel.model.workgroup",
                                                   "com.elverel.model.repository",
                                                   "com.elverel.metrics");

        // hibernate specific properties/configuration
        entityManagerFactoryBean.setJpaProperties(hibernateProperties());

        return entityManagerFactoryBean;
    }

    private Properties hibernateProperties() {
        Properties properties = new Properties();
        // Turn on to debug query performance issues
        properties.put("hibernate.show_sql", false);
        properties.put("hibernate.dialect", PostgreSQL9Dialect.class.getName());
        // An absent or false setting keeps the second-level cache off; true turns it on with the
        // EhCache region factory.
        if (m_environment.getProperty("hibernate_sql.second_level_cache_enabled", Boolean.class, false)) {
            properties.put("hibernate.cache.use_second_level_cache", true);
            properties.put("hibernate.cache.region.factory_class", "org.hibernate.cache.ehcache.EhCacheRegionFactory");
        }
        return properties;
    }

    /*
     * Creates and configures a transaction manager bean (needed for @Transactional support).
     */
    @Bean
    public PlatformTransactionManager transactionManager() {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        // getObject yields the EntityManagerFactory built by the entityManagerFactory bean, so
        // transactions bind to that same factory.
        transactionManager.setEntityManagerFactory(entityManagerFactory().getObject());

        return transactionManager;
    }

}
