package com.elverel.domain.notifications;

/**
 * A placeholder of a notification template and the localized string that fills it.
 */
public interface IContentKey {
    /** True when the content does not change per message. */
    boolean isStaticContent();

    /**
     * Name of the template placeholder that the localized string fills.
     */
    String getPlaceholderName();

    String getLocalizedStringKey();
}
