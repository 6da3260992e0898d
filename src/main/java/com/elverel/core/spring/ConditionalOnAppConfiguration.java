package com.elverel.core.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * An annotation Condition that is matched only if an app configuration matches a condition. If the app
 * config key does not exist, match if and only if matchIfMissing is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Documented
@Conditional(OnAppConfigurationCondition.class)
public @interface ConditionalOnAppConfiguration {

  /**
   * The app config key.
   *
   * @return The app config key.
   */
  String key();

  /**
   * The app config value.
   *
   * @return The app config value.
   */
  String value() default "true";

  /**
   * Whether or not to match the condition if the app config key is missing.
   *
   * @return True if the condition should match the condition if the app config key is missing, false otherwise.
   */
  boolean matchIfMissing() default false;
}
