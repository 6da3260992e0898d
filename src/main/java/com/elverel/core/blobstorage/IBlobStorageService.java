package com.elverel.core.blobstorage;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface IBlobStorageService {

    /**
     * Uploads the content of the given input stream to the storage service
     * using the given key.
     * 
     * @param key
     * @param inputStream
     * @return BlobStorageResultInfo
     */
    public BlobStorageResultInfo put(String key, InputStream inputStream);

    /**
     * Uploads the contents of the given input file to the storage service using
     * the given key.
     * 
     * @param key
     * @param inputFile
     */
    public BlobStorageResultInfo put(String key, File inputFile);

    /**
     * Asynchronously uploads the content of the given input stream to the
     * storage service using the given key.
     * 
     * @param key
     * @param inputStream
     */
    public ListenableFuture<BlobStorageResultInfo> putAsync(String key, InputStream inputStream);

    /**
     * Asynchronously uploads the contents of the given input file to the
     * storage service using the given key.
     * 
     * @param key
     * @param inputFile
     */
    public ListenableFuture<BlobStorageResultInfo> putAsync(String key, File inputFile);

    /**
     * Downloads the specified blob storage content using the specified key. The
     * data is output to the specified output stream.
     * 
     * @param key
     * @param outputStream
     * @return BlobStorageResultInfo
     */
    public BlobStorageResultInfo get(String key, OutputStream outputStream);

    /**
     * Asynchronously downloads the specified blob storage content using the
     * specified key. The data is output to the specified output stream.
     * 
     * @param key
     * @param outputStream
     */
    public ListenableFuture<BlobStorageResultInfo> getAsync(String key, OutputStream outputStream);

    /**
     * Synchronous counterpart of deleteAsync; both report the outcome through
     * BlobStorageResultInfo.
     */
    public BlobStorageResultInfo delete(String key);

    public ListenableFuture<BlobStorageResultInfo> deleteAsync(String key);

    /**
     * Returns a result info, not a boolean, so callers have to read the answer from its status and
     * reason.
     */
    public BlobStorageResultInfo exists(String key);

    /**
     * Ends use of the service; NullBlobStorageService implements it as a no-op.
     */
    public void shutdown();
}
