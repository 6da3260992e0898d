/*
 * Polls readiness checkers in rounds until all report ready or the attempt limit is reached,
 * sleeping between rounds. Ready checkers are removed from the caller's list, so each later round
 * re-asks only those still pending.
 */
package com.elverel.core.service;

import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DependentServiceChecker {

    /**
     * Returns true only when the list is empty after a round. With 3 attempts and 1000 ms, a
     * never-ready service costs three checks and three sleeps, about 3 s, then returns false.
     */
    public static boolean waitForServices(List<IServiceChecker> serviceCheckers, int maxConnectionAttempts, long millisBetweenRetries) {

        boolean servicesAvailable = false;
        s_logger.info("Starting server dependency checks");

        for (int i = 0; i < maxConnectionAttempts; i++) {
            ListIterator<IServiceChecker> itr = serviceCheckers.listIterator();

            while (itr.hasNext()) {
                IServiceChecker checker = itr.next();
                s_logger.debug("About to check dependency of: " + checker.getClass().getSimpleName());
                if (checker.isReady()) {
                    s_logger.debug("Dependency check succeeded: " + checker.getClass().getSimpleName());
                    // Removing through the iterator avoids ConcurrentModificationException and
                    // keeps a ready service from being checked again.
                    itr.remove();
                }
            }

            if (serviceCheckers.isEmpty()) {
                servicesAvailable = true;
                break;
            }
            else {
                s_logger.info("Failed to connect to all services. Attempt: " + (i + 1) + " of " + maxConnectionAttempts);
                try {
                    Thread.sleep(millisBetweenRetries);
                }
                catch(InterruptedException ie) {
                    // keep the interrupt (e.g. shutdown) and stop retrying
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return servicesAvailable;
    }

    private static Log s_logger = LogFactory.getLog(DependentServiceChecker.class);

}
