package com.elverel.core.encryption;

/**
 * Presents a DAO for asset key metadata with a fixed current key; asset key lookups by id are delegated to the given DAO.
 */
public class AssetKeyMetaDataFixedDefault extends AssetKeyMetaDataDaoJpa implements IAssetKeyMetaDataDao {

    private AssetKeyMetaData m_currentKey;
    private IAssetKeyMetaDataDao m_assetKeyDao;

    public AssetKeyMetaDataFixedDefault(AssetKeyMetaData currentKey, IAssetKeyMetaDataDao assetKeyDao) {
        m_currentKey = currentKey;
        m_assetKeyDao = assetKeyDao;
    }

    /**
     * Always returns the key given at construction, never a database lookup; lookups by id go to
     * the delegate.
     */
    @Override
    public AssetKeyMetaData getCurrentKey() {
        return m_currentKey;
    }

    @Override
    public AssetKeyMetaData getAssetKey(int id) {
        return m_assetKeyDao.getAssetKey(id);
    }
}
