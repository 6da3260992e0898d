/*
 * Wraps another IBlobStorageService and writes one info log line per operation result, handing
 * each call and its result through unchanged. Synchronous methods log right after the wrapped call
 * returns. Asynchronous methods chain a logging step onto the wrapped future, so the future handed
 * back completes only after the line is written. shutdown is forwarded without logging.
 */
package com.elverel.core.blobstorage;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobStorageServiceDelegate implements IBlobStorageService {

    /**
     * The wrapped service that does the real work; set once in the constructor and never replaced.
     */
    private final IBlobStorageService m_delegateService;
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger m_logger;

    public BlobStorageServiceDelegate(IBlobStorageService blobStorageService) {
        m_delegateService = blobStorageService;
        m_logger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public BlobStorageResultInfo put(final String key, final InputStream inputStream) {
        // If the wrapped call throws, nothing is logged and the exception reaches the caller
        // unchanged.
        BlobStorageResultInfo blobStorageResultInfo = m_delegateService.put(key, inputStream);
        logResultInfo("put", key, blobStorageResultInfo);

        return blobStorageResultInfo;
    }

    @Override
    public BlobStorageResultInfo put(final String key, final File inputFile) {
        BlobStorageResultInfo blobStorageResultInfo = m_delegateService.put(key, inputFile);
        logResultInfo("put", key, blobStorageResultInfo);

        return blobStorageResultInfo;
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> putAsync(final String key, final InputStream inputStream) {
        // Logs the result once the delegate's future completes
        final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = new AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo>() {
            @Override
            public ListenableFuture<BlobStorageResultInfo> apply(BlobStorageResultInfo blobStorageResultInfo) {
                logResultInfo("put", key, blobStorageResultInfo);
                return Futures.immediateFuture(blobStorageResultInfo);
            }
        };

        // The wrapped future is replaced by the chained one, so callers only see the result after
        // it has been logged.
        ListenableFuture<BlobStorageResultInfo> someFuture = this.m_delegateService.putAsync(key, inputStream);
        // With directExecutor the logging runs on whichever thread completes the wrapped future,
        // or on this thread if it is already done; if the wrapped future fails, the function is
        // skipped, nothing is logged and the returned future fails with the same exception.
        someFuture = Futures.transformAsync(someFuture, postProcessor, MoreExecutors.directExecutor());

        return someFuture;
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> putAsync(final String key, final File inputFile) {
        // Same chaining as the stream variant above, also logged under the type "put".
        final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = new AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo>() {
            @Override
            public ListenableFuture<BlobStorageResultInfo> apply(BlobStorageResultInfo blobStorageResultInfo) {
                logResultInfo("put", key, blobStorageResultInfo);
                return Futures.immediateFuture(blobStorageResultInfo);
            }
        };

        ListenableFuture<BlobStorageResultInfo> someFuture = this.m_delegateService.putAsync(key, inputFile);
        someFuture = Futures.transformAsync(someFuture, postProcessor, MoreExecutors.directExecutor());

        return someFuture;
    }

    @Override
    public BlobStorageResultInfo get(String key, OutputStream outputStream) {
        BlobStorageResultInfo blobStorageResultInfo = m_delegateService.get(key, outputStream);
        logResultInfo("get", key, blobStorageResultInfo);

        return blobStorageResultInfo;
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> getAsync(final String key, OutputStream outputStream) {
        // The wrapped service writes into outputStream; only the result info is logged, under
        // "get".
        final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = new AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo>() {
            @Override
            public ListenableFuture<BlobStorageResultInfo> apply(BlobStorageResultInfo blobStorageResultInfo) {
                logResultInfo("get", key, blobStorageResultInfo);
                return Futures.immediateFuture(blobStorageResultInfo);
            }
        };

        ListenableFuture<BlobStorageResultInfo> someFuture = this.m_delegateService.getAsync(key, outputStream);
        someFuture = Futures.transformAsync(someFuture, postProcessor, MoreExecutors.directExecutor());

        return someFuture;
    }

    @Override
    public BlobStorageResultInfo delete(String key) {
        BlobStorageResultInfo blobStorageResultInfo = m_delegateService.delete(key);
        logResultInfo("delete", key, blobStorageResultInfo);

        return blobStorageResultInfo;
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> deleteAsync(final String key) {
        // Logged under "delete" once the wrapped deletion future succeeds.
        final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = new AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo>() {
            @Override
            public ListenableFuture<BlobStorageResultInfo> apply(BlobStorageResultInfo blobStorageResultInfo) {
                logResultInfo("delete", key, blobStorageResultInfo);
                return Futures.immediateFuture(blobStorageResultInfo);
            }
        };

        ListenableFuture<BlobStorageResultInfo> someFuture = this.m_delegateService.deleteAsync(key);
        someFuture = Futures.transformAsync(someFuture, postProcessor, MoreExecutors.directExecutor());

        return someFuture;
    }

    @Override
    public BlobStorageResultInfo exists(String key) {
        // exists reports through the result info like the other operations, so its answer is in
        // status and reason, which get logged.
        BlobStorageResultInfo blobStorageResultInfo = m_delegateService.exists(key);
        logResultInfo("exists", key, blobStorageResultInfo);

        return blobStorageResultInfo;
    }

    @Override
    public void shutdown() {
        // Forwarded as is; any exception from the wrapped shutdown reaches the caller.
        m_delegateService.shutdown();
    }

    private void logResultInfo(final String blobStorageOperationType, final String key,
            final BlobStorageResultInfo blobStorageResultInfo) {
        // Duration is logged in whole microseconds, e.g. 2,500,000 ns is logged as 2500.
        String infoMessage = String.format(
                "BlobStorageService operation: type=%s key=%s status=%s reason=%s duration (micro sec)=%d",
                blobStorageOperationType, key, blobStorageResultInfo.getStatus(), blobStorageResultInfo.getReason(),
                blobStorageResultInfo.getDuration(TimeUnit.MICROSECONDS));

        // The message is already formatted, so the cause is passed as a lone trailing Throwable,
        // which SLF4J logs as the exception with its stack trace.
        if (blobStorageResultInfo.getCause() == null) {
            m_logger.info(infoMessage);
        }
        else {
            m_logger.info(infoMessage, blobStorageResultInfo.getCause());
        }
    }

}
