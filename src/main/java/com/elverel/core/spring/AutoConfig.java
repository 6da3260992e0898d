/*
 * Registers a DelayedInstantiationHandler as a Spring bean so annotated beans in the context get
 * deferred proxies.
 */
package com.elverel.core.spring;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configures DelayedInstantiationHandler
 *
 */
@Configuration
public class AutoConfig {
    @Bean
    public DelayedInstantiationHandler delayedInstantiationHandler() {
        return new DelayedInstantiationHandler();
    }
}
