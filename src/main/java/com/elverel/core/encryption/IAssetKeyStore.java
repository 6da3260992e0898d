package com.elverel.core.encryption;

/**
 * Looks up asset keys by their key ID.
 *
 */
interface IAssetKeyStore 
{
    /**
     * Returns the raw key bytes for the ID; lookup failures throw AssetKeyStoreException.
     */
    byte[] getKey( int assetKeyID ) throws AssetKeyStoreException;
}
