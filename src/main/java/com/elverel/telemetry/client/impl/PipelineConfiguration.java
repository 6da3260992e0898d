/*
 * Holds the server-sent event policy: a category allow or block list, and per-category rules that
 * mask or drop named properties. It is built from a decoded config response plus its ETag, or is
 * one of two fixed instances, NO_RESTRICTIONS allowing every category and FULL_RESTRICTIONS
 * allowing none. Callers ask isEventCategoryAllowed for a category, and applyScrubbing rewrites a
 * matching event's custom properties in place.
 */
package com.elverel.telemetry.client.impl;

import com.elverel.telemetry.protocol.TfbConfigResponsePayload;
import com.elverel.telemetry.protocol.TfbEventConfig;
import com.elverel.telemetry.protocol.TfbScrubbedField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PipelineConfiguration {
    public static final PipelineConfiguration NO_RESTRICTIONS = new PipelineConfiguration();
    public static final PipelineConfiguration FULL_RESTRICTIONS = new PipelineConfiguration(true);

    private static final Logger LOGGER = LoggerFactory.getLogger(PipelineConfiguration.class);

    // true means treat m_constraintCategories as a whitelist
    private boolean m_isWhitelistCategory;
    /**
     * Category names from the payload; whether they allow or block depends on
     * m_isWhitelistCategory.
     */
    private final Set<String> m_constraintCategories = new HashSet<>();

    /**
     * Maps category name to property name to scrubbing method; categories with no usable rules are
     * left out.
     */
    private final Map<String, Map<String, ScrubbingMethod>> m_scrubbingSettings = new HashMap<>();

    /**
     * Null for the two fixed instances and when the response carried no ETag header.
     */
    private final String m_eTag;

    private PipelineConfiguration() {
        this(false);
    }

    private PipelineConfiguration(boolean isWhitelistCategory) {
        m_isWhitelistCategory = isWhitelistCategory;
        m_eTag = null;
    }

    PipelineConfiguration(TfbConfigResponsePayload pipelineConfigurationPayload, String eTag) {
        // The payload flags a block list, so its negation means the same names form an allow list.
        m_isWhitelistCategory = ! pipelineConfigurationPayload.isBlockedEventConfigList();
        int constraintListSize = pipelineConfigurationPayload.blockedOrAllowedEventConfigListLength();
        for (int i = 0; i < constraintListSize; i++) {
            m_constraintCategories.add(pipelineConfigurationPayload.blockedOrAllowedEventConfigList(i));
        }

        int scrubbedCategoriesSize = pipelineConfigurationPayload.eventConfigsLength();
        for (int i = 0; i < scrubbedCategoriesSize; i++) {
            TfbEventConfig eventCategoryScrubConfigurationTfb = pipelineConfigurationPayload.eventConfigs(i);
            Map<String, ScrubbingMethod> eventCategoryScrubConfiguration = new HashMap<>();
            for (int k = 0; k < eventCategoryScrubConfigurationTfb.fieldsToScrubLength(); k++) {
                TfbScrubbedField f = eventCategoryScrubConfigurationTfb.fieldsToScrub(k);
                // Method code 1 drops and 0 masks; any other code is logged and that field is
                // skipped.
                if (f.method() == 1) {
                    eventCategoryScrubConfiguration.put(f.name(), ScrubbingMethod.Drop);
                } else if (f.method() == 0) {
                    eventCategoryScrubConfiguration.put(f.name(), ScrubbingMethod.Mask);
                } else {
                    LOGGER.warn("Unknown scrubbing method {} for category {} property {}", f.method(), eventCategoryScrubConfigurationTfb.name(), f.name());
                }
            }
            // Only non-empty rule maps are stored, so applyScrubbing finds null for categories
            // without rules.
            if (eventCategoryScrubConfiguration.size() > 0) {
                m_scrubbingSettings.put(eventCategoryScrubConfigurationTfb.name(), eventCategoryScrubConfiguration);
            }
        }
        m_eTag = eTag;
    }


    /**
     * XOR cases: allow list with the category listed gives !(true^true) = true, allow list without
     * it false; block list with it listed gives !(false^true) = false, without it true.
     */
    @SuppressWarnings({"PMD.BooleanGetMethodName", "PMD.AvoidBranchingStatementAsLastInLoop"})
    boolean isEventCategoryAllowed(String eventCategory) {
        return !(m_isWhitelistCategory ^ m_constraintCategories.contains(eventCategory));
    }

    void applyScrubbing(EventModel e) {

        // Rules run in HashMap order, each acting on one named property of the event.
        Map<String, ScrubbingMethod> psm = m_scrubbingSettings.get(e.getCategoryName());
        if (psm != null) {
            psm.forEach((p,m) -> m.scrubProperty(e, p));
        }
    }

    /**
     * Per-property scrubbing actions chosen by the payload's method code.
     */
    private enum ScrubbingMethod {
        Mask {
            // applies sha-256 to strings, numbers are reduced to a hash remainder
            @Override
            void scrubProperty(EventModel e, String propertyName) {
                // Strings become their lowercase hex SHA-256; Double and Long keep their type but
                // become hashCode modulo 71, e.g. Long 100 has hashCode 100 and becomes 29; absent
                // values and other types stay unchanged.
                Object v = e.getCustomProperties().get(propertyName);
                if (v != null) {
                    if (v instanceof String) {
                        e.setProperty(propertyName, DigestUtils.sha256Hex((String)v));
                    } else if (v instanceof Double) {
                        e.setProperty(propertyName, (double)(v.hashCode() % 71));
                    } else if (v instanceof Long) {
                        e.setProperty(propertyName, (long)(v.hashCode() % 71));
                    }
                }
            }
        },
        Drop {
            @Override
            void scrubProperty(EventModel e, String propertyName) {
                // Removes the property from the event rather than replacing its value.
                e.removeProperty(propertyName);
            }
        };
        abstract void scrubProperty(EventModel e, String propertyName);
    }

    public String getETag() {
        return m_eTag;
    }

    @Override
    public String toString() {
        return String.format("\\{isWhilelistCategory:%s, categoryList:%s, scrubbingSettings:%s\\}",
                m_isWhitelistCategory, m_constraintCategories, m_scrubbingSettings);
    }
}
