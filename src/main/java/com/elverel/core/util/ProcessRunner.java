/*
 * Runs an external command with stderr merged into stdout, optionally feeds it input, and returns
 * its exit code and captured text. The runProcess overloads all delegate to runInteractiveProcess,
 * which starts the process, reads its output on one single-thread executor and waits for it to
 * exit on another, with the wait bounded by the caller's timeout. After that wait the output
 * reader gets a further fixed grace period. A timed-out or failed wait becomes a RuntimeException
 * carrying the output so far. Any path that ends without an exit code destroys the process, and
 * both executors are shut down in every case.
 */
package com.elverel.core.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessRunner 
{

    private final Log m_logger = LogFactory.getLog(getClass());

    /**
     * Upper bound on how long the output reader is awaited once the process wait has ended or
     * timed out; running out of it is only logged.
     */
    private static final long OUTPUT_TIMEOUT_IN_MS = 5000;

    /**
     * The varargs become the command list, with no extra environment and no input.
     */
    public Result runProcess(long timeoutInMs, String ... args) throws IOException,
            InterruptedException {
        return runProcess(Arrays.asList(args), timeoutInMs);
    }

    public Result runProcess(List<String> args, long timeoutInMs) throws IOException,
            InterruptedException {
        return runInteractiveProcess(args, null, null, timeoutInMs);
    }

    /**
     * Entries of env are added on top of the inherited environment, replacing variables with the
     * same name.
     */
    public Result runProcess(List<String> args, long timeoutInMs, Map<String, String> env) throws IOException,
            InterruptedException {
        return runInteractiveProcess(args, env, null, timeoutInMs);
    }

    /**
     * When cmds is not null, each entry is written to standard input in order, as bytes in the
     * platform default charset and with no separator added.
     */
    public Result runInteractiveProcess(List<String> args, Map<String, String> env, final List<String> cmds, final long timeoutInMs) throws IOException,
            InterruptedException {
        final ProcessBuilder pb = new ProcessBuilder(args);
        // With stderr merged into stdout, a single reader drains everything, so the process cannot
        // block on a full error pipe.
        pb.redirectErrorStream(true);
        if (env != null) {
            pb.environment().putAll(env);
        }
        InputStream in = null;
        OutputStream out = null;
        // A StringBuffer is used because the gatherer thread appends to it while this thread reads
        // it for results and error messages.
        final StringBuffer output = new StringBuffer();
        // This stays null until the exit code is obtained; the finally block uses that to decide
        // whether to destroy the process.
        Integer exitValue = null;
        Process process = null;
        // Two separate executors let output reading and the timed wait run at the same time.
        final ExecutorService outExecutor = Executors.newSingleThreadExecutor();
        final ExecutorService pExecutor = Executors.newSingleThreadExecutor();
        logStart(pb);

        try {
            process = pb.start();
            final Process startedProcess = process;
            in = process.getInputStream();
            out = process.getOutputStream();
            final Reader reader = new BufferedReader(new InputStreamReader(in));

            Callable<Object> outputGatherer = new Callable<Object>() {

                // Reads in 1024-char chunks until end of stream, which arrives once the process
                // closes its output; an interrupt during the pause between chunks is ignored, so
                // reading goes on.
                public String call() throws Exception {
                    int charCount, bufferSize = 1024;
                    char[] buff = new char[bufferSize];
                    for (;;) {
                        charCount = reader.read(buff, 0, bufferSize);
                        if (charCount == -1)
                            break;
                        output.append(buff, 0, charCount);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            continue;
                        }

                    }
                    return null;

                }
            };

            Callable<Integer> waitCallable = new Callable<Integer>() {
                @Override
                public Integer call() {
                    try {
                        return startedProcess.waitFor();
                    } catch (InterruptedException e) {
                        // An interrupt, such as invokeAll cancelling the task at timeout, yields
                        // null rather than an exception.
                        return null;
                    }
                }
            };

            Future<Object> outFuture = outExecutor.submit(outputGatherer);

            if (cmds != null)
            {
                for (int ii = 0; ii < cmds.size(); ++ii)
                {
                    final byte[] bytes = cmds.get(ii).getBytes();
                    out.write(bytes);
                }
            }

            // Closing stdin signals end of input, even when there are no cmds; a command that
            // reads until EOF would otherwise never finish.
            out.close();

            // a timed-out wait comes back as a cancelled future
            Future<Integer> pFuture = pExecutor.invokeAll(Lists.newArrayList(waitCallable), timeoutInMs, TimeUnit.MILLISECONDS).get(0);

            try {
                // Output can trail the exit, so this waits up to 5000 ms more. For example, if a
                // 1000 ms timeout expires while the process keeps running, the call can take about
                // 6 s before it fails.
                outFuture.get(OUTPUT_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS); //attempt to get all the output
            } catch (ExecutionException e) {
                throw new RuntimeException("caught exception while getting process output", e);
            } catch (TimeoutException e) {
                m_logger.info("caught timeoutexception while waiting for output from process");
                // continue
            }
            
            try {
                exitValue = pFuture.get();
            } catch (CancellationException e) {
                // A cancelled future means the wait exceeded timeoutInMs.
                throw new RuntimeException("timed out waiting for process. Output was: " + output.toString());
            } catch (Exception e) {
                throw new RuntimeException("caught exception running process. Output was: " + output.toString(), e);
            }
            
            return new Result(exitValue, output.toString(), args);
        } finally {
            // Only a run that produced an exit code leaves the process alone; timeouts and
            // failures kill it.
            if (exitValue == null && process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    m_logger.warn(String.format("caught exception (%s) while destroying process (%s)", e.getMessage(),
                            calculateCommandString(pb)));
                }
            }
            // shutdownNow requests interruption of any task still running, so the pool threads can
            // end.
            outExecutor.shutdownNow();
            pExecutor.shutdownNow();
            if (in != null)
                in.close();
        }
    }

    private void logStart(ProcessBuilder pb) {
        if (m_logger.isDebugEnabled()) {
            String processString = calculateCommandString(pb);
            m_logger.info("starting the process: " + processString);
        }
    }

    /**
     * Each argument is quoted and followed by a space; for example, [ls, -l] gives "ls" "-l" with
     * a trailing space.
     */
    private String calculateCommandString(ProcessBuilder pb) {
        StringBuilder sb = new StringBuilder();
        for (String arg : pb.command()) {
            sb.append("\"").append(arg).append("\" ");
        }
        return sb.toString();
    }

    public static class Result {
        public final int exitValue;
        public final String output;
        public final List<String> args;

        public Result(int exitValue, String output, List<String> args) {
            this.exitValue = exitValue;
            this.output = output;
            // The copy keeps later changes to the caller's list from reaching the result.
            this.args = Collections.unmodifiableList(new ArrayList<String>(args));
        }
    }

    /**
     * Nothing here checks that the exit code is nonzero.
     */
    public void logWarning(Result result) {
        m_logger.warn(String.format(" the command '%s' failed with exit code %d. Output was '%s'",
                Joiner.on(" ").join(result.args), result.exitValue, result.output));
    }

}
