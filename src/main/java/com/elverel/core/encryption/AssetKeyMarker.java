/*
 * JPA entity for the asset_key_marker table, where a named row points at an asset key id; the DAO
 * finds the current key through the row whose marker name is CURRENT_KEY_MARKER. Mapping
 * annotations sit on the getters, so JPA reads and writes through these accessors.
 */
package com.elverel.core.encryption;

import com.elverel.core.entity.BaseEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "asset_key_marker")
public class AssetKeyMarker extends BaseEntity implements Serializable {

    protected Integer m_id;
    protected Integer m_assetKeyId;
    protected String m_markerName;

    public AssetKeyMarker() {
        // An empty constructor for JPA
    }

    public AssetKeyMarker(Integer id) {
        m_id = id;
    }

    @Id
    @Column(name = "id")
    public Integer getId() {
        return m_id;
    }

    public void setId(Integer id) {
        m_id = id;
    }

    /**
     * Holds the id of the AssetKeyMetaData row this marker points to; setAsCurrentKey rewrites
     * this column.
     */
    @Column(name = "asset_key_id")
    public Integer getAssetKeyId() {
        return m_assetKeyId;
    }

    public void setAssetKeyId(Integer assetKeyID) {
        this.m_assetKeyId = assetKeyID;
    }

    /**
     * Lookup key for the marker; queries match it against CURRENT_KEY_MARKER.
     */
    @Column(name = "marker_name")
    public String getMarkerName() {
        return m_markerName;
    }

    public void setMarkerName(String markerName) {
        m_markerName = markerName;
    }
}
