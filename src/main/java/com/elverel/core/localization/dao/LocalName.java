/*
 * Maps a row of the local_names table that gives the localized name of a named, typed object in
 * one language. Access goes through the annotated getters, so the language_id column is read and
 * written as a Locale value. The String setter overload builds that Locale from a bare language
 * code. Equality and hashing use all five fields, each compared null-safe, so two instances are
 * equal only when every field matches.
 */
package com.elverel.core.localization.dao;

import java.io.Serializable;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicInsert
@DynamicUpdate
@Table(name = "local_names")
public class LocalName implements Serializable {

    protected Integer m_id;
    protected Locale m_locale;
    protected String m_objectName;
    protected String m_objectType;
    protected String m_localName;

    @Id
    @Column(name = "id")
    public Integer getId() {
        return m_id;
    }

    public void setId(final Integer id) {
        m_id = id;
    }

    @Column(name = "language_id")
    public Locale getLocale() {
        return m_locale;
    }

    /**
     * Treats the whole string as a language code with no country or variant; for example, "fr"
     * gives a Locale whose language is fr.
     */
    public void setLocale(final String language) {
        m_locale = new Locale(language);
    }

    public void setLocale(final Locale locale) {
        m_locale = locale;
    }

    @Column(name = "obj_name")
    public String getObjectName() {
        return m_objectName;
    }

    public void setObjectName(final String objectName) {
        m_objectName = objectName;
    }

    @Column(name = "obj_type")
    public String getObjectType() {
        return m_objectType;
    }

    public void setObjectType(final String objectType) {
        m_objectType = objectType;
    }

    @Column(name = "name")
    public String getLocalName() {
        return m_localName;
    }

    public void setLocalName(final String localName) {
        m_localName = localName;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LocalName)) {
            return false;
        }
        LocalName ln = (LocalName) obj;
        // Each field follows the same pattern: two nulls match, a single null does not, and
        // otherwise equals decides.
        if (m_id == null) {
            if (ln.m_id != null) {
                return false;
            }
        } else if (!m_id.equals(ln.m_id)) {
            return false;
        }
        if (m_locale == null) {
            if (ln.m_locale != null) {
                return false;
            }
        } else if (!m_locale.equals(ln.m_locale)) {
            return false;
        }
        if (m_objectName == null) {
            if (ln.m_objectName != null) {
                return false;
            }
        } else if (!m_objectName.equals(ln.m_objectName)) {
            return false;
        }
        if (m_objectType == null) {
            if (ln.m_objectType != null) {
                return false;
            }
        } else if (!m_objectType.equals(ln.m_objectType)) {
            return false;
        }
        if (m_localName == null) {
            if (ln.m_localName != null) {
                return false;
            }
        } else if (!m_localName.equals(ln.m_localName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Adds 31 times each non-null field's hash to 17 instead of multiplying the running total,
        // so swapping values between fields leaves the hash unchanged. For example, an id of 2
        // with every other field null gives 17 + 62 = 79. Null fields add nothing, which keeps the
        // hash consistent with equals treating two nulls as a match, and int overflow simply
        // wraps.
        int result = 17;
        if (m_id != null) {
            result += 31 * m_id;
        }
        if (m_locale != null) {
            result += 31 * m_locale.hashCode();
        }
        if (m_objectName != null) {
            result += 31 * m_objectName.hashCode();
        }
        if (m_objectType != null) {
            result += 31 * m_objectType.hashCode();
        }
        if (m_localName != null) {
            result += 31 * m_localName.hashCode();
        }
        return result;
    }

}
