package com.elverel.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that Spring does not create (servlet filters) access to the application context's beans.
 */
@Component
public class ApplicationContextHolder implements ApplicationContextAware {

  /**
   * Volatile so that a context set on the Spring startup thread is visible to filter threads that
   * read it later.
   */
  private static volatile ApplicationContext s_applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    s_applicationContext = applicationContext;
  }

  /**
   * @throws IllegalStateException before the application context is set
   */
  public static <T> T getBean(Class<T> type) {
    // Read once into a local so the null check and the lookup use the same context.
    ApplicationContext context = s_applicationContext;
    if (context == null) {
      throw new IllegalStateException("The application context is not set yet");
    }
    return context.getBean(type);
  }
}
