/*
 * JPA entity for one asset key's stored metadata: its id, algorithm name, salt and an encrypted
 * test string used to check the key. The algorithm is persisted as its enum name string and
 * exposed to code as the enum through a transient getter and setter, while private accessors carry
 * the raw column values for JPA.
 */
package com.elverel.core.encryption;

import com.elverel.core.entity.BaseEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "asset_key_meta_data", schema="public")
public class AssetKeyMetaData extends BaseEntity implements Serializable {

    protected Integer m_id;
    protected String m_algorithmName;
    protected String m_testString;
    protected String m_salt;

    public AssetKeyMetaData() {
        // An empty constructor for JPA
    }

    /**
     * Stores the algorithm by its enum name, so a null algorithm throws NullPointerException here.
     */
    public AssetKeyMetaData(Integer id, EncryptionAlgorithmSelector.Algorithm algorithm, String testString, String salt) {
        m_id = id;
        m_algorithmName = algorithm.toString();
        m_testString = testString;
        m_salt = salt;
    }

    @Id
    @Column(name = "id")
    public Integer getId() {
        return m_id;
    }

    /**
     * The private setters exist so JPA's property access can fill the fields; code outside the
     * class cannot change these values after construction.
     */
    private void setId(Integer id) {
        m_id = id;
    }

    @Transient
    public EncryptionAlgorithmSelector.Algorithm getAlgorithmName() {
        return EncryptionAlgorithmSelector.Algorithm.valueOf(m_algorithmName);
    }

    @Transient
    public void setAlgorithmName(EncryptionAlgorithmSelector.Algorithm algorithm) {
        m_algorithmName = algorithm.toString();
    }

    @Column(name = "algorithm_name")
    private String getAlgorithm() {
        return m_algorithmName;
    }

    private void setAlgorithm(String algorithm) {
        m_algorithmName = algorithm;
    }

    @Column(name = "salt")
    public String getSalt() {
        return m_salt;
    }

    private void setSalt(String salt) {
        this.m_salt = salt;
    }

    @Column(name = "test_string")
    public String getTestString() {
        return m_testString;
    }

    private void setTestString(String testString) {
        m_testString = testString;
    }

}
