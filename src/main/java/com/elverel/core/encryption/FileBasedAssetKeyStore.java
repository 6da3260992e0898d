package com.elverel.core.encryption;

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

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class that loads in asset keys from a local file and stores them in a Map
 * from the keyID to the asset key.
 * <p/>
 * Format of file is a keyID to be used to look the key by, followed by a colon (":") and then the
 * Base64 encoded asset key, all on one line. Lines that cannot be parsed are logged and skipped.
 * <p/>
 * Example file:
 *
 * 1:(thisisanassecretkey)
 * 2:(thisisanotherasseckey)
 */
class FileBasedAssetKeyStore implements IAssetKeyStore
{
    private final Logger m_logger = LoggerFactory.getLogger( getClass() );

    private Map<Integer, byte[]> m_assetKeyPairs = new HashMap<Integer, byte[]>();
    private AssetKeyFileReader m_fileReader;

    /**
     * IDs assigned by addKey start here when neither the file nor maxDBKeyId holds a higher one.
     */
    protected static final int INITIAL_ID_VALUE = 1000;

    /**
     * This constructor fetches the data from the asset key file and stores
     * it in a map to be used to help decrypt passwords.
     *
     */
    public FileBasedAssetKeyStore( File assetKeyFile )
    {
        // The file is read once here; later misses in getKey trigger a fresh read.
        m_fileReader = new AssetKeyFileReader( assetKeyFile );
        m_assetKeyPairs = m_fileReader.getAllKeys();
    }

    /**
     * Appends a key to the asset key file under a new key ID and adds it to the in-memory map.
     * If the new key ID is already present in memory, the map is reloaded from the file first.
     *
     * @return the ID assigned to the new key
     */
    public synchronized int addKey( byte[] assetKey, Integer maxDBKeyId )
    {
        // The file reader picks the ID and appends the line before the map is touched. A clash
        // means the map has drifted from the file, so it is rebuilt from the file, which already
        // holds the new line. The put below then stores the same bytes.
        int assetKeyID = m_fileReader.addKey( assetKey, maxDBKeyId );
        if( m_assetKeyPairs.containsKey( assetKeyID ) )
        {
            m_assetKeyPairs = m_fileReader.getAllKeys();
        }

        m_assetKeyPairs.put( assetKeyID, assetKey );

        return assetKeyID;
    }

    /**
     * Pass in an additional key to be fed into the key store. 
     */
    public synchronized void insertKey( byte[] assetKey, int assetKeyID )
    {
    	// The map is updated before the file, so if the file write throws, the key stays usable in
    	// memory until a reload replaces the map.
    	m_assetKeyPairs.put( assetKeyID, assetKey );
    	m_fileReader.insertKey(assetKeyID, assetKey);
    }
    
    @Override
    public synchronized byte[] getKey( int assetKeyID ) throws AssetKeyStoreException
    {
        if( m_assetKeyPairs.containsKey( assetKeyID ) )
        {
            return m_assetKeyPairs.get( assetKeyID );
        }

        //
        // If we didn't pick up a key, try reloading the key file.  If someone added
        // a key manually, that will have put it into the file.
        //

        m_assetKeyPairs = m_fileReader.getAllKeys();
        if( m_assetKeyPairs.containsKey( assetKeyID ) )
            return m_assetKeyPairs.get( assetKeyID );

        throw new AssetKeyStoreException( "No asset key found under that id" );
    }

    /**
     * Inner class containing the actual code to read/write from the asset key file.
     */
    private class AssetKeyFileReader
    {
        /**
         * A valid line splits on this into exactly two tokens, the ID and the Base64 key, which
         * contains no ":".
         */
        private static final String SEPERATOR = ":";

        // The file that the keys are stored in
        private File m_assetKeyFile;

        public static final String STORED_FORMAT = "UTF-8";

        public AssetKeyFileReader( File encryptedFile )
        {
            m_assetKeyFile = encryptedFile;
        }

        /**
         * maxDBKeyId must not be null, because unboxing it for Math.max throws
         * NullPointerException. The new ID is one past the larger of maxDBKeyId and the highest
         * file ID, where a file with nothing from 1000 up counts as 999. File IDs 1000 to 1003
         * with maxDBKeyId 1010 give 1011; an empty file with maxDBKeyId 0 gives 1000.
         */
        public synchronized int addKey( byte[] assetKey, Integer maxDBKeyId )
        {
            try
            {
                if( !m_assetKeyFile.exists() )
                {
                    FileWriter writer = new FileWriter( m_assetKeyFile );
                    writer.close();
                }

                Integer keyID = INITIAL_ID_VALUE;
                Map<Integer, byte[]> keychainPairs = getAllKeys(); // Get the keys currently in the file
                Integer maxFileKeyId = ( INITIAL_ID_VALUE - 1 );
                for( Integer key : keychainPairs.keySet() )
                {
                    if( maxFileKeyId.compareTo( key ) < 0 )
                    {
                        maxFileKeyId = key;
                    }
                }

                // Add one to max key id to get the new key id
                keyID = Math.max( maxDBKeyId, maxFileKeyId ) + 1;

                if( keyID == -1 )
                    keyID = INITIAL_ID_VALUE;
                // Append the new key to the end of the current file
                try( BufferedWriter fileWriter = new BufferedWriter( new FileWriter( m_assetKeyFile, true ) ) )
                {
                    // One "ID:Base64" line per key, appended so existing lines stay as they are.
                    fileWriter.write( keyID + SEPERATOR
                            + new String( Base64.encodeBase64( assetKey ), STORED_FORMAT ) + "\n" );
                }
                return keyID;
            }
            catch( IOException e )
            {
                throw new RuntimeException( "Error adding asset key to the existing asset key file", e );
            }
        }

        /**
         * Insert the assetKey and assetKeyID into the asset key file. 
         * If there is already a key associated with the passed in assetKeyID, 
         * it is replaced with the new one that is inserted.
         */ 
        public synchronized void insertKey(int assetKeyID, byte[] assetKey)
        {
            try
            {
                if( !m_assetKeyFile.exists() )
                {
                    FileWriter writer = new FileWriter( m_assetKeyFile );
                    writer.close();
                }

                // The whole file is rewritten from this map. A replaced ID keeps its position, and
                // a new one goes last. Lines that getAllKeys skipped as unparseable are not
                // written back.
                Map<Integer, byte[]> assetKeyPairs = getAllKeys(); // Get the keys currently in the file
                assetKeyPairs.put(assetKeyID, assetKey);
                
                // Write the new assetKeyPairs to a file beside it, then replace the entire file with it.
                File newFile = new File( m_assetKeyFile.getPath() + ".new" );
                try( BufferedWriter fileWriter = new BufferedWriter( new FileWriter( newFile ) ) )
                {
                    for( int key : assetKeyPairs.keySet() )
                    {
                        fileWriter.write( key + SEPERATOR
                                + new String( Base64.encodeBase64( assetKeyPairs.get(key) ), STORED_FORMAT ) + "\n" );
                    }
                }
                // Writing to the ".new" sibling first means a failure while writing leaves the
                // existing file untouched. REPLACE_EXISTING is required because the target already
                // exists.
                Files.move( newFile.toPath(), m_assetKeyFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
            catch( IOException e )
            {
                throw new RuntimeException( "Error adding asset key to the existing asset key file", e );
            }
        }

        /**
         * Synchronized so that a read does not interleave with a write made through this reader.
         */
        public synchronized Map<Integer, byte[]> getAllKeys()
        {
            String line = "";
            // Insertion order keeps the file's line order. A repeated ID overwrites the earlier
            // value but keeps the first position. A missing file gives an empty map, and any read
            // error is rethrown unchecked.
            Map<Integer, byte[]> assetKeyPairs = new LinkedHashMap<Integer, byte[]>();
            if( m_assetKeyFile.exists() )
            {
                try( BufferedReader fileReader = new BufferedReader( new FileReader( m_assetKeyFile ) ); )
                {
                    int lineNumber = 0;
                    while( ( line = fileReader.readLine() ) != null )
                    {
                        lineNumber++;
                        if( !line.isEmpty() )
                        {
                            String[] result = line.split( SEPERATOR );
                            int assetKeyID;
                            try
                            {
                                // The ID is parsed before the token count is checked, so a line
                                // such as "abc" is logged as a bad integer.
                                assetKeyID = Integer.parseInt( result[0] );
                            }
                            catch( NumberFormatException ex )
                            {
                                m_logger.info( String.format(
                                        "Error while parsing line number [%d]. First token "
                                                + "was not a valid integer.", lineNumber ) );
                                continue;
                            }

                            // For example, "1000:abc:def" splits into three tokens and is skipped.
                            if( result.length != 2 )
                            {
                                m_logger.info( String.format( "Line number [%d] was invalid. Found [%d] tokens, when 2 were expected.",
                                        lineNumber, result.length ) );
                                continue;
                            }
                            assetKeyPairs.put( assetKeyID, Base64.decodeBase64( result[1] ) );
                        }
                    }
                }
                catch( Exception e )
                {
                    throw new RuntimeException( "File containing asset keys cannot be found/has not been initialized " + e, e );
                }
            }
            return assetKeyPairs;
        }
    }
}
