/*
 * JPA data access for asset key metadata. Single-key lookups return the first matching row by id
 * or through the current-key marker, setAsCurrentKey repoints the marker with a bulk update, and
 * native SQL gathers every key referenced by user, data source, keychain, workbook, flow or
 * external connection rows.
 */
package com.elverel.core.encryption;

import com.elverel.core.basedao.BaseDaoJpa;

import java.util.List;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;

/**
 * Implements JPA specific methods to store meta-data about the encryption used on the content database (for encrypting/decrypting data in the database).
 */

@Repository
public class AssetKeyMetaDataDaoJpa extends BaseDaoJpa<AssetKeyMetaData> implements IAssetKeyMetaDataDao {

    /**
     * Marker name whose asset_key_marker row identifies the current key.
     */
    public static final String CURRENT_KEY_MARKER = "current_key";

    public AssetKeyMetaDataDaoJpa() {
        super(AssetKeyMetaData.class);
    }

    @Override
    public AssetKeyMetaData getAssetKey(int assetKeyID) {
        Object[] queryParams = {assetKeyID};
        return super.queryForTop1Result(
                "SELECT kdat FROM AssetKeyMetaData kdat WHERE kdat.id = ?1", queryParams);
    }

    @Override
    public AssetKeyMetaData getCurrentKey() {
        Object[] queryParams = {AssetKeyMetaDataDaoJpa.CURRENT_KEY_MARKER};
        // Joins the marker row to metadata by id; with no marker row, or a marker pointing at a
        // missing id, there is no match.
        return super.queryForTop1Result(" SELECT ak FROM AssetKeyMetaData ak, AssetKeyMarker ck WHERE ck.assetKeyId = ak.id AND ck.markerName = ?1", queryParams);
    }

    @Override
    public void setAsCurrentKey(AssetKeyMetaData currentAssetKey) {
        // Bulk update of the existing marker row only; if no row carries CURRENT_KEY_MARKER
        // nothing changes, and executeUpdate needs an active transaction.
        m_entityManager.createQuery(
                " UPDATE AssetKeyMarker ck SET ck.assetKeyId = :new_id WHERE ck.markerName = :key_name")
                .setParameter("new_id", currentAssetKey.getId())
                .setParameter("key_name", CURRENT_KEY_MARKER)
                .executeUpdate();
    }

    @Override
    public List<AssetKeyMetaData> getAllInUseKeys() {
        // UNION removes duplicates, so a key used by several tables appears once; ids of 0 or null
        // are excluded in every branch.
        Query query = m_entityManager.createNativeQuery(
                "SELECT * FROM asset_key_meta_data a WHERE EXISTS (SELECT * FROM system_users s WHERE a.id = s.asset_key_id AND s.asset_key_id <> 0 AND s.asset_key_id IS NOT NULL) " +
                "UNION SELECT * FROM asset_key_meta_data a WHERE EXISTS (SELECT * FROM datasources d WHERE a.id = d.asset_key_id AND d.asset_key_id <> 0 AND d.asset_key_id IS NOT NULL) " +
                "UNION SELECT * FROM asset_key_meta_data a WHERE EXISTS (SELECT * FROM managed_keychains m WHERE a.id = m.asset_key_id AND m.asset_key_id <> 0 AND m.asset_key_id IS NOT NULL) " +
                "UNION SELECT * FROM asset_key_meta_data a WHERE EXISTS (SELECT * FROM workbooks w WHERE a.id = w.asset_key_id AND w.asset_key_id <> 0 AND w.asset_key_id IS NOT NULL) " +
                "UNION SELECT * FROM asset_key_meta_data a WHERE EXISTS (SELECT * FROM flows f WHERE a.id = f.asset_key_id AND f.asset_key_id <> 0 AND f.asset_key_id IS NOT NULL)" +
                "UNION SELECT * FROM asset_key_meta_data a WHERE EXISTS (SELECT * FROM external_service_connections c WHERE a.id = c.asset_key_id AND c.asset_key_id <> 0 AND c.asset_key_id IS NOT NULL)",
                AssetKeyMetaData.class);
        return query.getResultList();
    }

    @Override
    public Integer getMaxKeyId() {
        Query query = m_entityManager.createNativeQuery("SELECT MAX(id) FROM asset_key_meta_data");
        // MAX over an empty table yields a single null result, which this returns.
        return(Integer)query.getSingleResult();
    }
}
