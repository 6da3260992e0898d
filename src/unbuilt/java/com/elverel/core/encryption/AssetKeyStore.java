package com.elverel.core.encryption;

import com.elverel.core.util.EncodingUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An in-memory cache of id to key bytes, backed by a file of "id:base64" lines. The cache is
 * reread from the file on a miss or when an id collides.
 */
class AssetKeyStore {
    private final Log m_logger = LogFactory.getLog( getClass() );

    private Map<Integer, byte[]> m_assetKeyPairs = new HashMap<Integer, byte[]>();

    // used to handle persistence
    private AssetKeyFileReader m_fileReader;

    /**
     * In an empty file, the first id is 1000 unless the database already has a higher id.
     */
    protected static final int INITIAL_ID_VALUE = 1000;

    /**
     * Creates the asset key store from the designated file
     * @param assetKeyFile
     *            the file holding the asset keys
     */
    public AssetKeyStore(File assetKeyFile) {
        m_fileReader = new AssetKeyFileReader(assetKeyFile);
        m_assetKeyPairs = m_fileReader.getAllKeys();
    }

    /**
     * Adds a specific asset key to the file, assigning it the max(max db key id, max file key id)+1 if valid, 1000 if negative
     * @param assetKey
     *            the actual asset key bytes to add
     * @return the id of this asset key
     */
    public synchronized int addKey(byte[] assetKey, Integer maxDBKeyId) {
        // maxDBKeyId must not be null, since it is unboxed in Math.max.
        int assetKeyID = m_fileReader.addKey(assetKey, maxDBKeyId);
        // A collision means another writer appended keys the cache has not seen, so the cache is
        // reloaded before the put.
        if (m_assetKeyPairs.containsKey(assetKeyID)) {
            // Refresh the local cache of keys if a key already exists in the cache with this ID, could get out of
            // sync if more than one server is writing to the synced file
            m_assetKeyPairs = m_fileReader.getAllKeys();
        }
        // Update the local cache
        m_assetKeyPairs.put(assetKeyID, assetKey);
        return assetKeyID;
    }

    /**
     * Allows the caller to specify a specific id and asset key to insert into the file
     * @param assetKey the actual asset key bytes to insert
     * @param assetKeyID the id to identify the asset key by
     */
    public synchronized void insertKey(byte[] assetKey, int assetKeyID) {
        // Update the local cache, no need to check for ID validity here
        m_assetKeyPairs.put(assetKeyID, assetKey);
        m_fileReader.insertKey(assetKeyID, assetKey);
    }

    /**
     * Returns the asset key associated with a specific id. If this id is not in the local cache, checks one more time with the file before failing
     * @param assetKeyID
     *            id of the asset key to get
     * @return the asset key bytes
     * @throws AssetKeyStoreException
     */
    public synchronized byte[] getKey(int assetKeyID) throws AssetKeyStoreException {
        if (m_assetKeyPairs.containsKey(assetKeyID)) {
            return m_assetKeyPairs.get(assetKeyID);
        }
        else {
            // A miss rereads the whole file, so keys written by other processes become visible.
            // Every lookup of an unknown id rereads the file again.
            m_assetKeyPairs = m_fileReader.getAllKeys();
            if (m_assetKeyPairs.containsKey(assetKeyID)) {
                return m_assetKeyPairs.get(assetKeyID);
            }
            else {
                throw new AssetKeyStoreException("No asset key found under that id");
            }
        }
    }

    public class AssetKeyStoreException extends Exception {
        public AssetKeyStoreException(String message) {
            super(message);
        }
    }

    /**
     * Its methods lock the reader, while the outer methods lock the store.
     */
    private class AssetKeyFileReader {
        /**
         * Used as the split pattern. The base64 alphabet has no ':', so a good line splits into
         * exactly two tokens.
         */
        private static final String SEPERATOR = ":";
        private File m_assetKeyFile;
        public static final String STORED_FORMAT = "UTF-8";

        public AssetKeyFileReader(File encryptedFile) {
            m_assetKeyFile = encryptedFile;
        }

        public synchronized int addKey(byte[] assetKey, Integer maxDBKeyId)  {
            try {
                // if the asset key file does not exist, create it empty
                if (!m_assetKeyFile.exists()) {
                    // Creates the file so the append and later reads find it.
                    @SuppressWarnings("unused")
                    FileWriter noop = new FileWriter(m_assetKeyFile);
                    noop.close();
                }

                // all keys, regardless of current key status
                Map<Integer, byte[]> keychainPairs = getAllKeys();

                // generate the next available id
                int newId = INITIAL_ID_VALUE;

                // Starting at 999 makes an empty file contribute nothing. File max 1005 and DB max
                // 1010 give 1011.
                Integer maxFileKeyId = INITIAL_ID_VALUE-1;

                // get max id value in file
                for (Integer key : keychainPairs.keySet()) {
                    if (maxFileKeyId.compareTo(key) < 0) {
                        maxFileKeyId = key;
                    }
                }

                // set the new id to whatever is greater than the max file key and the max db key
                // this is because we now have two sources of truth about key ids
                newId = Math.max(maxDBKeyId, maxFileKeyId) + 1;

                // if overflow, reset to INITIAL_ID_VALUE
                if (newId == -1) {
                    newId = INITIAL_ID_VALUE;
                }

                // Opened in append mode, so earlier lines are never rewritten here.
                try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(m_assetKeyFile, true))) {
                    fileWriter.write(newId + SEPERATOR + new String(EncodingUtils.base64Encode(assetKey), STORED_FORMAT) + "\n");
                }
                return newId;
            }
            catch (IOException e) {
                throw new RuntimeException("Error adding asset key to the existing asset key file", e);

            }
        }

        public synchronized void insertKey(int assetKeyID, byte[] assetKey) {
            try {
                // if the asset key file does not exist, create it empty
                if (!m_assetKeyFile.exists()) {
                    @SuppressWarnings("unused")
                    FileWriter noop = new FileWriter(m_assetKeyFile);
                    noop.close();
                }

                // all keys, regardless of current key status
                Map<Integer, byte[]> assetKeyPairs = getAllKeys();
                // An existing id has its key replaced.
                assetKeyPairs.put(assetKeyID, assetKey);

                // Write the keys to a file beside it, then replace the file with it
                File newFile = new File(m_assetKeyFile.getPath() + ".new");
                try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(newFile))) {
                    // The LinkedHashMap keeps the file's line order, and a newly inserted id goes
                    // last.
                    for (int key : assetKeyPairs.keySet()) {
                        fileWriter.write(key + SEPERATOR + new String(EncodingUtils.base64Encode(assetKeyPairs.get(key)), STORED_FORMAT) + "\n");
                    }
                }
                // REPLACE_EXISTING is needed because the target was created above if it was
                // missing.
                Files.move(newFile.toPath(), m_assetKeyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                return;
            }
            catch (IOException e) {
                throw new RuntimeException("Error adding asset key to the existing asset key file", e);
            }
        }

        public synchronized Map<Integer, byte[]> getAllKeys() {
            String line = "";
            // Insertion order follows the file. When an id appears on two lines, the later line
            // wins.
            Map<Integer, byte[]> assetKeyPairs = new LinkedHashMap<Integer, byte[]>();

            if (m_assetKeyFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(m_assetKeyFile))) {
                    int lineNumber = 0;
                    while ((line = reader.readLine()) != null) {
                        lineNumber = lineNumber + 1;
                        // Blank lines, such as one left by a trailing newline, are skipped.
                        if(line.isEmpty()) {
                            continue;
                        }
                        // expect the format of the line to be Integer:base 64
                        String[] result = line.split(SEPERATOR);

                        try {
                            int assetKeyID = Integer.parseInt(result[0]);
                            if (result.length == 2) {
                                assetKeyPairs.put(assetKeyID, EncodingUtils.base64Decode(result[1]));
                            }
                            else {
                                m_logger.info(String.format("Line number [%d] was invalid. Found [%d] tokens, when 2 were expected.", lineNumber, result.length));
                            }
                        }
                        catch(NumberFormatException e){
                            // A bad id skips only that line; the rest of the file still loads.
                            m_logger.info(String.format("Error while parsing line number [%d]. First token was not a valid integer.", lineNumber));
                        }
                    }
                }
                catch (Exception e) {
                    // Any other read or decode error is fatal to the whole load.
                    throw new RuntimeException("File containing asset keys cannot be found/has not been initialized " + e, e);
                }
            }
            // A missing file yields an empty map, not an error.
            return assetKeyPairs;
        }
    }
}
