/*
 * Replaces each bean whose class carries UseDelayedInstantiationProxy with a JDK dynamic proxy
 * backed by a LazyInitInvocationHandler. The real bean is built through the context's
 * autowire-capable factory on the first proxied call or on the context-refresh event, whichever
 * comes first. While a real instance is created, its class sits in m_beansBeingInstantiated, so
 * the nested pass through postProcessBeforeInstantiation returns null and Spring builds the real
 * object instead of another proxy. Static helpers reach the real bean or its class behind a proxy.
 */
package com.elverel.core.spring;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.SmartInstantiationAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Proxies beans annotated with @UseDelayedInstantiationProxy, delaying their instantiation
 * until the application context has been refreshed or the proxy is first used.
 */
public class DelayedInstantiationHandler implements SmartInstantiationAwareBeanPostProcessor, ApplicationContextAware,
        ApplicationListener<ContextRefreshedEvent> {
    /**
     * Set by Spring through ApplicationContextAware; the factory lambdas read it only when they
     * run.
     */
    private ApplicationContext m_applicationContext;
    private final Logger m_logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Copy-on-write lists let the refresh loop iterate while proxy calls on other threads add or
     * remove entries, without ConcurrentModificationException.
     */
    private List<Class<?>> m_beansBeingInstantiated = Lists.newCopyOnWriteArrayList();
    private List<LazyInitInvocationHandler<?>> m_proxiedBeanInvocationHandlers = Lists.newCopyOnWriteArrayList();

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.m_applicationContext = applicationContext;
    }

    /**
     * A non-null return makes Spring skip normal instantiation and use the proxy as the bean; null
     * lets default creation proceed.
     */
    public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName) throws BeansException {
        // The actual bean is being created by a proxy's factory method, so don't proxy it again
        if (m_beansBeingInstantiated.contains(beanClass)) {
            return null;
        }

        // Proxy beans that use @UseDelayedInstantiationProxy
        if (beanClass.isAnnotationPresent(UseDelayedInstantiationProxy.class)) {
            m_logger.info("Creating proxy for " + beanClass.getName());
            Callable<?> factoryMethod = getFactoryMethodForBean(beanClass);
            LazyInitInvocationHandler<?> invocationHandler = new LazyInitInvocationHandler<>(beanClass, factoryMethod);

            // The proxy implements only the interfaces declared directly on the bean class, not
            // inherited ones, so injection points typed by the concrete class cannot receive it.
            Object proxyObject = Proxy.newProxyInstance(beanClass.getClassLoader(), beanClass.getInterfaces(), invocationHandler);
            m_proxiedBeanInvocationHandlers.add(invocationHandler);
            m_logger.info("Created proxy for " + beanClass.getName());
            return proxyObject;
        }

        return null;
    }


    private <T> Callable<T> getFactoryMethodForBean(Class<T> beanClass) {
        return () -> {
            m_logger.info("Instantiating actual bean of type: " + beanClass.getName());
            try {
                m_beansBeingInstantiated.add(beanClass);
                return m_applicationContext.getAutowireCapableBeanFactory().createBean(beanClass);
            } finally {
                // Removing in finally keeps a failed creation from leaving the class marked, which
                // would stop later proxying of that class.
                m_beansBeingInstantiated.remove(beanClass);
            }
        };
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        for (LazyInitInvocationHandler<?> invocationHandler : m_proxiedBeanInvocationHandlers) {
            // Handlers whose bean was already created by an earlier call skip creation; an
            // exception here stops the loop before the list is cleared.
            invocationHandler.createImpl();
        }
        // Clearing stops a later refresh event from touching these handlers again.
        m_proxiedBeanInvocationHandlers.clear();
    }

    public static Object getUnderlyingBean(Object proxy) {
        // Throws IllegalArgumentException if the argument is not a proxy instance; a proxy with
        // some other handler yields null, and get() below forces creation.
        InvocationHandler ih = Proxy.getInvocationHandler(proxy);
        if (!(ih instanceof LazyInitInvocationHandler)) {
            return null;
        }

        return ((LazyInitInvocationHandler)ih).get();
    }

    public static Class<?> getUnderlyingBeanClass(Object proxy) {
        InvocationHandler ih = Proxy.getInvocationHandler(proxy);
        if (!(ih instanceof LazyInitInvocationHandler)) {
            return null;
        }

        return ((LazyInitInvocationHandler)ih).getBeanClass();
    }

    /**
     * Proxy invocation handler that lazily constructs actual instance upon first method invocation.
     */
    private static class LazyInitInvocationHandler<T> implements InvocationHandler {
        private final Class<?> m_beanClass;
        private final Callable<T> m_factoryMethod;
        /**
         * Volatile so the unlocked null check in get() sees an instance published by createImpl on
         * another thread; createImpl re-checks under the lock, so the factory runs once per
         * success, and after a failure m_impl stays null and the next call retries.
         */
        private volatile T m_impl;

        public LazyInitInvocationHandler(Class<?> beanClass, Callable<T> factoryMethod) {
            m_beanClass = beanClass;
            m_factoryMethod = factoryMethod;
        }

        public synchronized void createImpl() {
            if (m_impl == null) {
                try {
                    m_impl = m_factoryMethod.call();
                } catch (Exception ex) {
                    throw new RuntimeException("Exception thrown when instantiating underlying object.", ex);
                }
            }
        }

        // Returns the actual bean, creating it if it doesn't exist yet
        T get() {
            if (m_impl == null) {
                createImpl();
            }

            return m_impl;
        }

        Class<?> getBeanClass() {
            return m_beanClass;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(get(), args);
            } catch (InvocationTargetException ex) {
                // Unwrapping makes the caller see the bean's own exception, as with a direct call.
                throw ex.getCause();
            }
        }
    }
}
