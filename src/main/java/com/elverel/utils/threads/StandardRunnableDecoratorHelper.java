package com.elverel.utils.threads;

import com.tableau.threadutils.IRunnableDecorator;
import com.elverel.utils.logging.LoggingDecorator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class StandardRunnableDecoratorHelper implements IRunnableDecoratorHelper {

    private final IRunnableDecorator m_loggingDecorator;
    private final IRunnableDecorator m_siteContextDecorator;

    /**
     * Default constructor that performs no decoration by storing the
     * identity operation as the decorator in each case.
     */
    public StandardRunnableDecoratorHelper() {
        // Both fields share this identity lambda, so decorate returns the runnable unchanged.
        m_loggingDecorator = r -> r;
        m_siteContextDecorator = m_loggingDecorator;
    }
    /**
     * Spring builds the bean through this constructor. Only this one adds logging.
     */
    @Autowired
    public StandardRunnableDecoratorHelper(
            @Qualifier("siteContextDecorator") final IRunnableDecorator siteContextDecorator) {
        m_loggingDecorator = new LoggingDecorator();
        m_siteContextDecorator = siteContextDecorator;
    }

    @Override
    public Runnable decorate(final Runnable runnable) {
        // Apply the site context decoration first, then wrap the result with logging.
        return m_loggingDecorator.apply(m_siteContextDecorator.apply(runnable));
    }

}
