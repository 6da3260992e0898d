package com.elverel.core.spring;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Looks for beans in the application context that have the UseDelayedInstantiationProxy
 * annotation and return a proxy object for them. Once a method is called on the proxy object
 * on one of its methods, it will initialize its underlying object.
 *
 * This is useful for classes that are expensive and we want to initialize after the
 * configuration steps have finished.
 */
public class DelayedInstantiationHandler extends InstantiationAwareBeanPostProcessorAdapter implements
        ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    private ApplicationContext m_applicationContext;
    private final Log m_logger = LogFactory.getLog(getClass());
    /**
     * If we create a proxy for a class, then its bean will be instantiated again. Thus, when
     * the bean is instantiated again, we should not create a proxy for it and this makes sure of
     * that.
     */
    private List<Class<?>> m_beansBeingInstantiated = Lists.newCopyOnWriteArrayList();
    /**
     * Keeps track of the LazyInitInvocationHandlers so we can call createImpl() on them later.
     */
    private List<LazyInitInvocationHandler<?>> m_proxiedBeanInvocationHandlers = Lists
            .newCopyOnWriteArrayList();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        m_applicationContext = applicationContext;
    }

    @Override
    public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName)
            throws BeansException {

        // Don't create a proxy if we are already creating one for this class.
        if (m_beansBeingInstantiated.contains(beanClass)) {
            return null;
        }

        // A non-null return replaces Spring's normal creation, so the proxy itself becomes the
        // bean and the real instance is built later.
        if (beanClass.isAnnotationPresent(UseDelayedInstantiationProxy.class)) {
            m_logger.info("Creating proxy for " + beanClass.getName());
            Callable<?> factoryMethod = getFactoryMethodForBean(beanClass);
            LazyInitInvocationHandler<?> invocationHandler = new LazyInitInvocationHandler(
                    factoryMethod);
            // The proxy implements only the interfaces beanClass declares itself. It can be
            // injected only as one of those, never as the class, and interfaces of superclasses
            // are left out.
            Object proxyObject = Proxy
                    .newProxyInstance(beanClass.getClassLoader(), beanClass.getInterfaces(),
                            invocationHandler);
            m_proxiedBeanInvocationHandlers.add(invocationHandler);
            return proxyObject;
        }

        return null;
    }

    /**
     * Returns a callable which can be used to instantiate this bean.
     *
     * @param beanClass
     *            The bean class to return an instantiate for.
     * @return A callable which when called, will instantiate a type of beanClass and return it.
     */
    private <T> Callable<T> getFactoryMethodForBean(final Class<T> beanClass) {
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                m_logger.info("Instantiating actual bean of type: " + beanClass.getName());
                try {
                    m_beansBeingInstantiated.add(beanClass);
                    // createBean builds and wires a new instance on each call. Removal in finally
                    // happens even when creation fails.
                    return m_applicationContext.getAutowireCapableBeanFactory()
                            .createBean(beanClass);
                } finally {
                    m_beansBeingInstantiated.remove(beanClass);
                }
            }
        };
    }

    /**
     * On ContextRefreshedEvent, instantiate all beans that have corresponding proxy objects.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        // Builds every real bean once the context is refreshed, and clear makes later refresh
        // events do nothing. A failure ends the loop, leaving the remaining beans to be built on
        // their first call.
        for (LazyInitInvocationHandler<?> invocationHandler : m_proxiedBeanInvocationHandlers) {
            invocationHandler.createImpl();
        }
        m_proxiedBeanInvocationHandlers.clear();
    }



    /**
     * m_impl is volatile and createImpl synchronized, so concurrent first calls build the target
     * only once. If the factory throws, m_impl stays null and the next call tries again.
     */
    private static class LazyInitInvocationHandler<T> implements InvocationHandler {

        private Callable<T> m_factoryMethod;
        private volatile T m_impl;

        public LazyInitInvocationHandler(Callable<T> factoryMethod) {
            m_factoryMethod = factoryMethod;
        }

        /**
         * Instantiate the underlying object.
         */
        public synchronized void createImpl() {
            if (m_impl == null) {
                try {
                    m_impl = m_factoryMethod.call();
                } catch (Exception ex) {
                    throw new RuntimeException("Exception thrown when instantiating underlying object.", ex);
                }
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Any call through the proxy builds the target first, toString and equals included.
            if (m_impl == null) {
                createImpl();
            }

            try {
                return method.invoke(m_impl, args);
            } catch (InvocationTargetException ex) {
                // Rethrows the target's own exception, so callers see what the real bean threw
                // rather than the reflection wrapper.
                throw ex.getCause();
            }
        }
    }

}
