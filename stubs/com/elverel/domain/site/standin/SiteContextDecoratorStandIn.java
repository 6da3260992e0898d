package com.elverel.domain.site.standin;

import com.tableau.threadutils.IRunnableDecorator;

/**
 * Stand-in for the larger server's site context decorator (the bean siteContextDecorator), which runs a task inside
 * the submitting request's site. This program has no site context, so it hands the runnable back as it is.
 */
public class SiteContextDecoratorStandIn implements IRunnableDecorator {

    @Override
    public Runnable apply(Runnable runnable) {
        return runnable;
    }
}
