/*
 * Checks that BlobStorageServiceDelegate passes each call through to the wrapped store and logs
 * one line per operation. It also checks that NullBlobStorageService refuses work. The store is a
 * dynamic proxy that records the calls it receives, and the delegate's log4j logger is captured
 * into a StringWriter for the length of the calls.
 */
package com.elverel.core.blobstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class BlobStorageServiceDelegateTest {

    @Test
    void passesCallsThroughAndLogsThem() throws Exception {
        BlobStorageResultInfo result = new BlobStorageResultInfo();
        result.setStatus(BlobStorageResultInfo.Status.SUCCEEDED);
        List<String> calls = new CopyOnWriteArrayList<>();
        // The proxy records each call's method name and first argument and returns the same result
        // object. For methods that return ListenableFuture, it wraps that result in an
        // already-completed future.
        IBlobStorageService store = (IBlobStorageService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IBlobStorageService.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    return method.getReturnType() == ListenableFuture.class ? Futures.immediateFuture(result) : result;
                });
        StringWriter log = new StringWriter();
        // The %m%n layout writes only the message and a newline, so the captured text can be
        // compared exactly.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger logger = Logger.getLogger(BlobStorageServiceDelegate.class);
        // The INFO level makes the delegate's operation lines reach the appender whatever the
        // configured level is.
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        try {
            IBlobStorageService delegate = new BlobStorageServiceDelegate(store);
            assertSame(result, delegate.putAsync("k1", new ByteArrayInputStream(new byte[1])).get());
            assertSame(result, delegate.get("k2", new ByteArrayOutputStream()));
        } finally {
            logger.removeAppender(appender);
            // Setting the level to null makes the logger inherit its level again, undoing the
            // change above.
            logger.setLevel(null);
        }
        // Each call reaches the store once, in order, with its key unchanged.
        assertEquals(List.of("putAsync k1", "get k2"), calls);
        // The log names putAsync as type=put and also records the result's status and a null
        // reason.
        assertEquals("BlobStorageService operation: type=put key=k1 status=SUCCEEDED reason=null duration (micro sec)=0\n"
                + "BlobStorageService operation: type=get key=k2 status=SUCCEEDED reason=null duration (micro sec)=0\n",
                log.toString());
    }

    @Test
    void nullStoreRefusesWork() {
        // NullBlobStorageService rejects put with NotImplementedException.
        NotImplementedException e = assertThrows(NotImplementedException.class,
                () -> new NullBlobStorageService().put("k", new ByteArrayInputStream(new byte[0])));
        assertEquals("NullBlobStorageService should not be used", e.getMessage());
    }
}
