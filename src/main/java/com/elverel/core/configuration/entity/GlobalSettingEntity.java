/*
 * Maps one row of the global_settings table through property access, since the JPA annotations sit
 * on the getters rather than on the fields. Each setting carries a string value and a string
 * default value, and the DAO's reset copies the default into the value column. Rows are held in
 * the Hibernate second-level cache with nonstrict read-write concurrency. Because of the dynamic
 * insert and update annotations, generated SQL lists only the columns that are non-null on insert
 * or changed on update.
 */
package com.elverel.core.configuration.entity;

import com.elverel.core.entity.BaseEntity;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * Entity class for global_settings table
 */
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@DynamicInsert
@DynamicUpdate
@Table(name = "global_settings")
public class GlobalSettingEntity extends BaseEntity implements Serializable {

    /**
     * Backing fields for the annotated getters below; JPA reads and writes state through those
     * accessors, not through these fields directly.
     */
    protected Integer m_id;
    protected String m_name;
    protected String m_settingType;
    protected String m_friendlyName;
    protected String m_description;
    protected String m_value;
    protected Integer m_sortNum;
    protected Boolean m_hidden;
    protected String m_defaultValue;


    /**
     * JPA needs this public no-argument constructor to build instances when loading rows.
     */
    public GlobalSettingEntity() {
        super();
    }

    /**
     * Ids come from the database sequence global_settings_id_seq, registered under the generator
     * name globalSettingsGen.
     */
    @Id
    @SequenceGenerator(name = "globalSettingsGen", sequenceName = "global_settings_id_seq")
    @GeneratedValue(generator = "globalSettingsGen")
    public Integer getId() {
        return m_id;
    }

    public void setId(Integer id) {
        m_id = id;
    }

    @Column(name = "name")
    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    @Column(name = "setting_type")
    public String getSettingType() {
        return m_settingType;
    }

    public void setSettingType(String settingType) {
        m_settingType = settingType;
    }

    @Column(name = "friendly_name")
    public String getFriendlyName() {
        return m_friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        m_friendlyName = friendlyName;
    }

    @Column(name = "description")
    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * Every kind of setting is stored as text here; the DAO writes and reads timestamp settings in
     * the form 'YYYY-MM-DD HH24:MI:SS.MS'.
     */
    @Column(name = "value")
    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    @Column(name = "sort_num")
    public Integer getSortNum() {
        return m_sortNum;
    }

    public void setSortNum(Integer sortNum) {
        m_sortNum = sortNum;
    }

    /**
     * A Boolean wrapper, so this can be null when the column holds no value.
     */
    @Column(name = "hidden")
    public Boolean getHidden() {
        return m_hidden;
    }

    public void setHidden(Boolean hidden) {
        m_hidden = hidden;
    }

    /**
     * The DAO's resetToDefault writes this value into the value column of every row.
     */
    @Column(name = "default_value")
    public String getDefaultValue() {
        return m_defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        m_defaultValue = defaultValue;
    }
}
