/*
 * Decides whether a bean annotated with ConditionalOnAppConfiguration is registered. It reads the
 * annotation's key, value and matchIfMissing attributes and looks the key up in the Spring
 * environment. The outcome and its reason become one log message, whose level depends on whether
 * the outcome equals matchIfMissing.
 */
package com.elverel.core.spring;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.MethodMetadata;

/**
 * Condition that matches when the configured app config value equals the required value, ignoring case.
 */
public class OnAppConfigurationCondition implements Condition {

  /** Instantiate a logger for logging. */
  private final Logger m_logger = LoggerFactory.getLogger(getClass());

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    Map<String, Object> annotationAttributes = metadata.getAnnotationAttributes(ConditionalOnAppConfiguration.class.getName());
    String key = (String) annotationAttributes.get("key");
    String requiredValue = (String) annotationAttributes.get("value");
    boolean matchIfMissing = (Boolean) annotationAttributes.get("matchIfMissing");

    String actualValue = context.getEnvironment().getProperty(key);

    boolean result;
    String reason;
    // A missing property yields matchIfMissing; a present one, even an empty one, is compared with
    // the required value.
    if (actualValue == null) {
      result = matchIfMissing;
      reason = "the '" + key + "' app config key was not found and matchIfMissing is " + matchIfMissing;
    } else {
      // Case is ignored, so with the default required value "true" a property of "TRUE" matches.
      result = actualValue.equalsIgnoreCase(requiredValue);
      reason = "the '" + key + "' app config key evaluates to '" + actualValue + "'";
    }

    String msg = getLogMessage(result, metadata, reason);
    // With matchIfMissing false, an absent key gives false and logs at trace, while a value of
    // "true" gives true and logs at info.
    if (matchIfMissing == result) {
      m_logger.trace(msg);
    } else {
      m_logger.info(msg);
    }

    return result;
  }

  private String getLogMessage(boolean result, AnnotatedTypeMetadata metadata, String reason) {
    return "Bean " + getClassOrMethodName(metadata) +
        (result ? " is ENABLED " : " is DISABLED ") +
        "because " + reason;
  }

  /**
   * Class-level annotations give the class name; anything else is cast to method metadata and
   * rendered as declaring class, "#", method name.
   */
  private static String getClassOrMethodName(AnnotatedTypeMetadata metadata) {
    if (metadata instanceof ClassMetadata) {
      ClassMetadata classMetadata = (ClassMetadata) metadata;
      return classMetadata.getClassName();
    }
    MethodMetadata methodMetadata = (MethodMetadata) metadata;
    return methodMetadata.getDeclaringClassName() + "#" + methodMetadata.getMethodName();
  }
}
