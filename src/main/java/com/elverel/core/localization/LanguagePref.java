/*
 * Maps one row of the language_prefs table: a language id that is the primary key, a display name
 * and display order, an optional help link and an optional locale id. Because @Id sits on a
 * getter, JPA reads and writes the columns through the getters and setters rather than the fields.
 * With dynamic insert and update, Hibernate puts only the needed columns in each generated
 * statement.
 */
package com.elverel.core.localization;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * Model class for language preferences
 */
@Table(name = "language_prefs")
@Entity
@DynamicInsert
@DynamicUpdate
public class LanguagePref implements Serializable {

    private String m_languageId;
    private String m_localeId;

    private String m_displayName;
    private Integer m_displayOrder;
    private String m_helpLink;

    public LanguagePref() {

    }

    /**
     * Sets every column except the locale id, which stays null until setLocaleId is called.
     */
    public LanguagePref(final String languageId, final String displayName, final Integer displayOrder,
        final String helpLink) {
        m_languageId = languageId;
        m_displayName = displayName;
        m_displayOrder = displayOrder;
        m_helpLink = helpLink;
    }

    /**
     * Primary key; LanguagePrefsDaoJpa lowercases its argument before matching this column.
     */
    @Column(name = "language_id", nullable = false)
    @Id
    public String getLanguageId() {
        return m_languageId;
    }

    public void setLanguageId(final String languageId) {
        m_languageId = languageId;
    }

    @Column(name = "display_name", nullable = false)
    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(final String displayName) {
        m_displayName = displayName;
    }

    @Column(name = "display_order", nullable = false)
    public Integer getDisplayOrder() {
        return m_displayOrder;
    }

    public void setDisplayOrder(final Integer displayOrder) {
        m_displayOrder = displayOrder;
    }

    @Column(name = "help_link")
    public String getHelpLink() {
        return m_helpLink;
    }

    public void setHelpLink(final String helpLink) {
        m_helpLink = helpLink;
    }

    @Column(name = "locale_id")
    public String getLocaleId() {
        return m_localeId;
    }

    public void setLocaleId(final String localeId) {
        m_localeId = localeId;
    }
}
