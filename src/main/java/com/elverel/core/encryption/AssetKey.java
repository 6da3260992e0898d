/*
 * Holds raw key bytes with their algorithm and numeric id, treating a missing or zero id as the
 * legacy key.
 */
package com.elverel.core.encryption;

class AssetKey {
    private final byte[] m_assetKey;
    private final EncryptionAlgorithmSelector.Algorithm m_algorithm;
    private final Integer m_assetKeyId;
    
    public AssetKey(byte[] assetKey, EncryptionAlgorithmSelector.Algorithm algorithm, Integer assetKeyId) {
        // A null or 0 id discards the passed algorithm: new AssetKey(bytes, anyAlg, null) yields
        // id 0 and LEGACY_ENC, which also keeps the unboxing in getAssetKeyId from seeing null.
        if (assetKeyId == null || assetKeyId == 0) {
            assetKeyId = Integer.valueOf(0);
            algorithm = EncryptionAlgorithmSelector.Algorithm.LEGACY_ENC;
        }
        m_assetKey = assetKey;
        m_algorithm = algorithm;
        m_assetKeyId = assetKeyId;
    }
    
    public byte[] getAssetKeyBytes() {
        return m_assetKey;
    }
    
    public EncryptionAlgorithmSelector.Algorithm getAlgorithm() {
        return m_algorithm;
    }
    
    public int getAssetKeyId() {
        return m_assetKeyId;
    }
}
