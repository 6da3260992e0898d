/*
 * Stands in for a blob storage service that must never be reached: put, putAsync, get, getAsync,
 * delete, deleteAsync and exists each throw commons-lang NotImplementedException as soon as they
 * are called. Only shutdown succeeds, and it does nothing.
 */
package com.elverel.core.blobstorage;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.NotImplementedException;

public class NullBlobStorageService implements IBlobStorageService {

    @Override
    public BlobStorageResultInfo put(final String key, final InputStream inputStream) {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public BlobStorageResultInfo put(final String key, final File inputFile) {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> putAsync(final String key, final InputStream inputStream) {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> putAsync(final String key, final File inputFile) {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public BlobStorageResultInfo get(final String key, final OutputStream outputStream) {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    /**
     * Nothing is written to the output stream before the exception.
     */
    @Override
    public ListenableFuture<BlobStorageResultInfo> getAsync(final String key, final OutputStream outputStream) {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public BlobStorageResultInfo delete(final String key) {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> deleteAsync(final String key) {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    /**
     * Throws like the data operations rather than reporting the key as absent.
     */
    @Override
    public BlobStorageResultInfo exists(String key) {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    /**
     * Unlike every other method here it does not throw, so shutting down this service is always
     * allowed.
     */
    @Override
    public void shutdown() {
        // Do nothing
    }

}
