/*
 * Tests DependentServiceChecker.waitForServices with checkers built over a config holding only
 * searchserver.enabled and a ping supplier that counts its calls. Ready checkers are removed from
 * the list passed in, so that list must be mutable and what is left in it afterwards shows which
 * services never became ready. In these cases the second argument bounds how many times a
 * never-ready checker is pinged.
 */
package com.elverel.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.core.configuration.AppConfigBase;
import com.elverel.core.configuration.IApp;
import com.elverel.core.service.checker.DataEngineServiceChecker;
import com.elverel.core.service.checker.SearchServiceChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DependentServiceCheckerTest {

    /**
     * Builds an empty anonymous subclass of AppConfigBase whose only property is the search
     * switch.
     */
    private static IApp app(String searchEnabled) {
        IApp app = new AppConfigBase() { };
        Properties properties = new Properties();
        properties.setProperty("searchserver.enabled", searchEnabled);
        app.setProperties(properties);
        return app;
    }

    @Test
    void readyServicesPass() {
        AtomicInteger pings = new AtomicInteger();
        // ArrayList rather than List.of because waitForServices removes ready checkers from the
        // list.
        List<IServiceChecker> checkers = new ArrayList<>(List.of(
                new SearchServiceChecker(app("false"), () -> false),       // disabled search is ready
                new SearchServiceChecker(app("true"), () -> pings.incrementAndGet() > 1),
                new DataEngineServiceChecker(app("false"), () -> true)));

        assertTrue(DependentServiceChecker.waitForServices(checkers, 3, 1));
        // The enabled search checker answers false on its first ping and true on its second, so
        // two pings prove a second round ran.
        assertEquals(2, pings.get());
        assertTrue(checkers.isEmpty());
    }

    @Test
    void neverReadyServiceFails() {
        AtomicInteger pings = new AtomicInteger();
        List<IServiceChecker> checkers = new ArrayList<>(List.of(
                new DataEngineServiceChecker(app("false"), () -> pings.incrementAndGet() < 0)));

        assertFalse(DependentServiceChecker.waitForServices(checkers, 2, 1));
        // With a limit of 2 it is pinged exactly twice, and it stays in the list.
        assertEquals(2, pings.get());
        assertEquals(1, checkers.size());
    }
}
