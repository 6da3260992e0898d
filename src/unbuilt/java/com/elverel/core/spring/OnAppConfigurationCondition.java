package com.elverel.core.spring;

import com.elverel.core.AppImpl;
import com.elverel.core.configuration.IApp;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.MethodMetadata;

/**
 * A spring condition which checks to see if an app config key/value pair is defined. If
 * it is, it matches if the key's value equals the expected value.
 * @see ConditionalOnAppConfiguration
 */
public class OnAppConfigurationCondition implements Condition {

    private final Log m_logger = LogFactory.getLog(getClass());

    /**
     * Loaded once per class load from a fresh AppImpl, not from the Spring context; if init
     * throws, class initialization fails and this condition cannot be used at all.
     */
    private static final IApp APP_CONFIG;

    // Initialize the app config for this class
    static {
        try {
            AppImpl appImpl = new AppImpl();
            appImpl.init();
            APP_CONFIG = appImpl;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {

        Map<String, Object> annotationAttributes = metadata
                .getAnnotationAttributes(ConditionalOnAppConfiguration.class.getName());

        String key = (String) annotationAttributes.get("key");
        String requiredValue = (String) annotationAttributes.get("value");
        boolean matchIfMissing = (boolean) annotationAttributes.get("matchIfMissing");

        String actualValue = APP_CONFIG.getProperties().getProperty(key);
        boolean result;
        String reason;

        // If app config is missing, then we match if matchIfMissing is true.
        if (actualValue == null) {
            // A null property means the key is absent; an empty value counts as present and is
            // compared normally.
            result = matchIfMissing;
            reason = "the '" + key + "' app config key was not found and matchIfMissing is " + matchIfMissing;
            // Otherwise, the app config is present so we match if the app config value equals the expected value.
        } else {
            // Case-insensitive, so a required value of "true" also matches "TRUE" or "True".
            result = actualValue.equalsIgnoreCase(requiredValue);
            reason = "the '" + key + "' app config key evaluates to '" + actualValue + "'";
        }

        m_logger.info(getLogMessage(result, metadata, reason));

        return result;
    }

    private String getLogMessage(boolean result, AnnotatedTypeMetadata metadata, String reason) {

        // Produces, for example, "Bean com.x.Foo#bar is DISABLED because the 'k' app config key
        // evaluates to 'no'".
        StringBuilder message = new StringBuilder("Bean ").append(getClassOrMethodName(metadata));

        if (result) {
            message.append(" is ENABLED ");
        } else {
            message.append(" is DISABLED ");
        }

        message.append("because ").append(reason);
        return message.toString();
    }

    private static String getClassOrMethodName(AnnotatedTypeMetadata metadata) {
        // If metadata is in a class, print its fully qualified name
        if (metadata instanceof ClassMetadata) {
            ClassMetadata classMetadata = (ClassMetadata) metadata;
            return classMetadata.getClassName();
        }

        // Otherwise, metadata is in a method annotation.
        MethodMetadata methodMetadata = (MethodMetadata) metadata;
        // Any metadata that is not ClassMetadata is taken to be MethodMetadata here.
        return methodMetadata.getDeclaringClassName() + "#" + methodMetadata.getMethodName();
    }
}
