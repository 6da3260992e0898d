package com.elverel.core.encryption;

import com.elverel.core.basedao.IBaseDao;

import java.util.List;

/**
 * Dao for storing meta data about the encryption keys contained in the AssetKeyStore
 */
public interface IAssetKeyMetaDataDao extends IBaseDao<AssetKeyMetaData>
{
    /**
     * Returns the asset key meta data object identified by the input key id.
     * 
     * @param assetKeyId
     * @return the meta data object or null.
     */
    public AssetKeyMetaData getAssetKey( int assetKeyId );
    
    /**
     * Returns the asset key meta data object with the boolean flag "currentKey" set to true
     * and with the greatest action timestamp.
     * 
     * @return the meta data object or null if it isn't found.
     */
    public AssetKeyMetaData getCurrentKey();
    
    /**
     * Sets the current key flag to true for the input AssetKeyMetaData, and sets the current key flag to false for all other keys.
     * 
     * @param currentKeyToPersist
     */
    public void setAsCurrentKey( AssetKeyMetaData currentKeyToPersist );
    
    /**
     * Returns a list of all asset keys that have been used to encrypt a value currently in our dbs (keychain tables or credentialService).
     * 
     * @return List of used asset keys
     */
    public List<AssetKeyMetaData> getAllInUseKeys();
    
    /**
     * Returns the max key Id in the current database
     * 
     * @return max key Id
     */
    public Integer getMaxKeyId();
}
