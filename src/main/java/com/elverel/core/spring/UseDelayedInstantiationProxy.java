package com.elverel.core.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates this type may not be instantiated or being injected into any other
 * beans within a Spring context at the time of container refresh.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface UseDelayedInstantiationProxy {
    /**
     * This has no default, so every use must state why the type needs delayed instantiation.
     */
    String justification();
}
