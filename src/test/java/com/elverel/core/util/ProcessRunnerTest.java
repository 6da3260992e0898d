/*
 * Tests ProcessRunner on real shell commands: a process's output and exit value come back in a
 * Result, input and environment reach an interactive process, and a process that outlives its
 * timeout makes runProcess throw.
 */
package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProcessRunnerTest {

    @Test
    void collectsOutputAndExitValue() throws Exception {
        // A nonzero exit value is returned rather than thrown, and stderr output appears after
        // stdout in a single string.
        ProcessRunner.Result result = new ProcessRunner().runProcess(5000, "sh", "-c", "echo hi; echo oops >&2; exit 3");
        assertEquals(3, result.exitValue);
        assertEquals("hi\noops\n", result.output);

        // cat only ends when its stdin closes, so this finishing with exit 0 shows the runner
        // closes stdin after writing the input lines.
        result = new ProcessRunner().runInteractiveProcess(List.of("sh", "-c", "cat; echo $GREETING"),
                Map.of("GREETING", "hello"), List.of("typed\n"), 5000);
        assertEquals(0, result.exitValue);
        assertEquals("typed\nhello\n", result.output);
    }

    @Test
    void slowProcessTimesOut() {
        // A 300 ms limit against a 2 second sleep; the message ends with the output captured so
        // far, empty here.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new ProcessRunner().runProcess(300, "sleep", "2"));
        assertEquals("timed out waiting for process. Output was: ", e.getMessage());
    }
}
