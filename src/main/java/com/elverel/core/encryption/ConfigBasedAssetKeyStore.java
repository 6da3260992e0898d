package com.elverel.core.encryption;

import com.google.common.base.Splitter;
import com.tableau.core.config.IAppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Implementation of an asset key store based on the "AssetKeys" property in the iapp config.  The property
 * has the form <code>{id1=base64Key1,id2=base64Key2,...}</code> and maps each asset key id to its key bytes.
 */
public class ConfigBasedAssetKeyStore implements IAssetKeyStore
{

    private final IAppConfig m_config;
    private Map<Integer, byte[]> m_assetKeys;

    public ConfigBasedAssetKeyStore(IAppConfig config)
    {
        m_config = config;
        m_assetKeys = parseAssetKeysFromConfig(m_config.getString("AssetKeys"));
    }

    @Override
    public byte[] getKey(int assetKeyID) throws AssetKeyStoreException
    {
        byte[] assetKey = m_assetKeys.get(assetKeyID);

        if (assetKey == null)
        {
            // the key may have been added to the config since the last parse, so parse it again
            m_assetKeys = parseAssetKeysFromConfig(m_config.getString("AssetKeys"));
            assetKey = m_assetKeys.get(assetKeyID);
            if (assetKey == null)
                throw new AssetKeyStoreException("No asset key found with the given id: " + assetKeyID);
            else
                return assetKey;
        }
        else
            return assetKey;

    }

    public static Map<Integer, byte[]> parseAssetKeysFromConfig(String assetKeysProp)
    {
        if (assetKeysProp == null)
        {
            throw new RuntimeException("Configuration does not contain a property named 'AssetKeys'");
        }

        Map<Integer, byte[]> assetKeyMap = new HashMap<Integer, byte[]>();
            
        // Only a brace-wrapped, non-empty value is parsed. Anything else, such as "{}" or a value
        // without braces, gives an empty map, so every lookup later fails. Example:
        // "{1=AAEC,2=AwQ=}" yields ids 1 and 2.
        if (assetKeysProp.matches("^\\{.+\\}$"))
        {
            List<String> assetKeyEntries =
                Splitter.on(",").splitToList(assetKeysProp.substring(1, assetKeysProp.length() - 1));

            for (String assetKeyEntry : assetKeyEntries)
            {
                // The limit of 2 keeps any '=' padding inside the base64 value. An entry without
                // '=' or with a non-numeric id throws here, and a repeated id keeps its last
                // value.
                String[] assetKeyEntrySplit = assetKeyEntry.split("=", 2);
                assetKeyMap.put(Integer.valueOf(assetKeyEntrySplit[0].trim()),
                        Base64.decodeBase64(assetKeyEntrySplit[1].trim()));
            }
        }

        return assetKeyMap;
    }

}
