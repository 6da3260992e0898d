package com.elverel;

import com.elverel.config.ServerMain;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program's own context, built once per test JVM by the same method that main calls.
 */
public final class ServerContext {

    private static AnnotationConfigApplicationContext s_context;

    private ServerContext() {
    }

    /**
     * synchronized so two callers at once get one context, not two. A failed build leaves
     * s_context null, so the next call tries again.
     */
    public static synchronized AnnotationConfigApplicationContext get() {
        if (s_context == null) {
            try {
                s_context = ServerMain.createContext();
            } catch (Exception e) {
                // Wraps the checked exception so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return s_context;
    }

    public static <T> T bean(Class<T> type) {
        return get().getBean(type);
    }

    /** Plain SQL on the program's workgroup database, for setting up and checking rows. */
    public static JdbcTemplate jdbc() {
        // A new template on each call, over the one data source bean that the shared context
        // holds.
        return new JdbcTemplate(get().getBean("workgroupDataSource", DataSource.class));
    }
}
