/*
 * Tests Spring support annotations by building a fresh AnnotationConfigApplicationContext for each
 * case, with the case's settings placed ahead of every other property source.
 * @ConditionalOnAppConfiguration decides whether a bean is made from a single setting, and
 * @MultiInstanceOverride makes its bean exist and be primary only when wgserver.sitelookup is
 * "external". @UseDelayedInstantiationProxy makes the context return a JDK proxy over the real
 * Foo, and Foo's static counter shows how many real instances were made.
 */
package com.elverel.core.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.stereotype.Component;

/**
 * Beans made on a setting (@ConditionalOnAppConfiguration) and beans made late (@UseDelayedInstantiationProxy).
 */
class SpringSupportTest {

    /**
     * Made only when x.enabled is true; the test shows "TRUE" counts and a missing key does not.
     */
    @Component
    @ConditionalOnAppConfiguration(key = "x.enabled")
    static class OnX {
    }

    /**
     * Made when y.enabled is missing, but not when it is set to "no".
     */
    @Component
    @ConditionalOnAppConfiguration(key = "y.enabled", matchIfMissing = true)
    static class OnYOrMissing {
    }

    @Component
    @MultiInstanceOverride
    static class OnExternalSiteLookup {
    }

    interface IFoo {
        void fail();
    }

    @UseDelayedInstantiationProxy(justification = "test")
    static class Foo implements IFoo {
        /**
         * Static, so it spans contexts; the test resets it before it counts.
         */
        static final AtomicInteger s_made = new AtomicInteger();

        Foo() {
            s_made.incrementAndGet();
        }

        @Override
        public void fail() {
            throw new IllegalStateException("from Foo");
        }
    }

    /**
     * addFirst lets the test settings win over system properties or environment variables with the
     * same key.
     */
    private static AnnotationConfigApplicationContext context(Map<String, Object> settings, Class<?>... classes) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        context.register(classes);
        // Conditions are evaluated and singletons created during refresh, so registration must
        // come first.
        context.refresh();
        return context;
    }

    private static boolean made(Map<String, Object> settings, Class<?> bean) {
        try (AnnotationConfigApplicationContext context = context(settings, OnX.class, OnYOrMissing.class)) {
            // Exactly one bean name means the condition matched for that class.
            return context.getBeanNamesForType(bean).length == 1;
        }
    }

    @Test
    void conditionalBeansFollowTheSetting() {
        assertTrue(made(Collections.singletonMap("x.enabled", "TRUE"), OnX.class));
        assertFalse(made(Collections.singletonMap("x.enabled", "false"), OnX.class));
        assertFalse(made(Collections.emptyMap(), OnX.class));
        assertTrue(made(Collections.emptyMap(), OnYOrMissing.class));
        assertFalse(made(Collections.singletonMap("y.enabled", "no"), OnYOrMissing.class));
    }

    @Test
    void multiInstanceOverrideIsPrimaryOnExternalSiteLookup() {
        try (AnnotationConfigApplicationContext context =
                context(Collections.singletonMap("wgserver.sitelookup", "external"), OnExternalSiteLookup.class)) {
            String[] names = context.getBeanNamesForType(OnExternalSiteLookup.class);
            // Reading names[0] relies on the bean existing when the setting is "external".
            assertTrue(context.getBeanDefinition(names[0]).isPrimary());
        }
        try (AnnotationConfigApplicationContext context = context(Collections.emptyMap(), OnExternalSiteLookup.class)) {
            // Without the setting, no bean of this class is registered at all.
            assertEquals(0, context.getBeanNamesForType(OnExternalSiteLookup.class).length);
        }
    }

    @Test
    void delayedBeanIsAProxyOverTheRealOne() {
        Foo.s_made.set(0);
        try (AnnotationConfigApplicationContext context = context(Collections.emptyMap(), AutoConfig.class, Foo.class)) {
            IFoo foo = context.getBean(IFoo.class);
            // The bean is a java.lang.reflect.Proxy, not a Foo, so it can only be fetched by its
            // interface IFoo.
            assertTrue(Proxy.isProxyClass(foo.getClass()));
            assertSame(Foo.class, DelayedInstantiationHandler.getUnderlyingBeanClass(foo));
            // By the time the bean is fetched, exactly one real Foo has been constructed.
            assertEquals(1, Foo.s_made.get());

            // The real bean's exception reaches the caller as is, with its own type and message,
            // through the proxy.
            IllegalStateException e = assertThrows(IllegalStateException.class, foo::fail);
            assertEquals("from Foo", e.getMessage());
            // Calling through the proxy creates no second Foo.
            assertEquals(1, Foo.s_made.get());
        }
    }
}
