/*
 * Tests SMTPClient against an SMTP sink on a loopback socket that answers each command and records
 * every line it receives. The sink runs on a daemon thread for the whole class and serves one
 * connection at a time until stopSink closes the socket. Each test clears the recorded lines,
 * sends mail, then uses received to check for expected fragments and clear the lines again.
 * Together the tests cover plain, HTML-with-image and attachment mail, AUTH only when a user is
 * set, refusal to send credentials without STARTTLS, and an empty recipient list.
 */
package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SMTPClientTest {

    private static ServerSocket s_server;
    /**
     * Written by the sink thread and read by tests, hence a thread-safe list; it collects lines
     * across connections until cleared.
     */
    private static final List<String> s_lines = new CopyOnWriteArrayList<>();
    private static final List<String> TO = List.of("Ann <ann@example.com>");
    private static final String FROM = "Ops <ops@example.com>";

    /** A loopback SMTP responder (EHLO, AUTH, MAIL, RCPT, DATA, QUIT) that records every line it receives. */
    @BeforeAll
    static void startSink() throws IOException {
        // Port 0 picks a free port; backlog 5 on the loopback address only.
        s_server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Once stopSink closes the socket, accept throws, the catch swallows it and the loop
        // condition ends the thread.
        Thread thread = new Thread(() -> {
            while (!s_server.isClosed()) {
                try (Socket socket = s_server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                     PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                    // The client waits for this greeting before sending EHLO.
                    out.print("220 sink\r\n");
                    out.flush();
                    boolean data = false;
                    // The flush in the loop header sends each reply before the next line is read;
                    // QUIT or end of stream ends the session.
                    for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); out.flush()) {
                        s_lines.add(line);
                        if (data) {
                            // Inside DATA, only a lone "." ends the message and gets the 250
                            // reply; every other line gets no reply.
                            data = !line.equals(".");
                            out.print(data ? "" : "250 queued\r\n");
                        } else {
                            data = line.startsWith("DATA");
                            // The EHLO reply advertises AUTH PLAIN but never STARTTLS, and any
                            // AUTH is accepted.
                            out.print(line.startsWith("EHLO") ? "250-sink\r\n250 AUTH PLAIN\r\n"
                                    : line.startsWith("AUTH") ? "235 accepted\r\n" : data ? "354 go\r\n" : "250 ok\r\n");
                        }
                    }
                    out.print("221 bye\r\n");
                } catch (IOException e) {
                    // closed by stopSink
                }
            }
        });
        // Daemon, so the blocked accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterAll
    static void stopSink() throws IOException {
        s_server.close();
    }

    private static SMTPClient client(String user) {
        // Null password; the last argument is the flag the TLS test sets to true.
        return new SMTPClient(user, null, "localhost", s_server.getLocalPort(), false);
    }

    /** Checks that the sink received every part and returns what it received, forgetting it. */
    private static String received(String... parts) {
        String mail = String.join("\n", s_lines);
        // Cleared so the next check sees only mail sent after this one.
        s_lines.clear();
        for (String part : parts) {
            assertTrue(mail.contains(part), part + " in\n" + mail);
        }
        return mail;
    }

    @Test
    void sendsPlainHtmlAndAttachedMail(@TempDir Path dir) throws Exception {
        // Earlier tests may have left lines behind.
        s_lines.clear();
        client(null).send(TO, FROM, "Weekly report", "All good");
        // With no user the client sends no AUTH; the newlines around "All good" show the body sits
        // on its own line.
        assertFalse(received("MAIL FROM:<ops@example.com>", "RCPT TO:<ann@example.com>", "Subject: Weekly report",
                "\nAll good\n").contains("AUTH"));

        File image = Files.write(dir.resolve("logo.png"), new byte[] {1, 2, 3}).toFile();
        // The inline image is referenced by the Content-ID given with it.
        client(null).send(TO, FROM, "Weekly report", "<p>Hi</p>", "Hi", List.of(new IEmailClient.Image(image, "logo@1")));
        received("multipart/related", "<p>Hi</p>", "Content-ID: <logo@1>");

        File attachment = Files.writeString(dir.resolve("notes.txt"), "attached text").toFile();
        // A user with a null password still sends AUTH PLAIN.
        client("mailer").sendMailWithAttachments(TO, FROM, "Weekly report", "See file", List.of(attachment));
        received("AUTH PLAIN", "filename=notes.txt", "attached text");
    }

    @Test
    void tlsIsRequiredBeforeCredentialsAreSent() throws Exception {
        s_lines.clear();
        // With the flag set but no credentials, mail still goes out even though the sink offers no
        // STARTTLS.
        new SMTPClient(null, null, "localhost", s_server.getLocalPort(), true).send(TO, FROM, "s", "opportunistic");
        received("\nopportunistic\n");

        SMTPClient client = new SMTPClient("mailer", "secret", "localhost", s_server.getLocalPort(), true);
        // With credentials and no STARTTLS offered, sending fails before any AUTH line reaches the
        // sink.
        MessagingException e = assertThrows(MessagingException.class, () -> client.send(TO, FROM, "s", "b"));
        assertTrue(e.getMessage().contains("STARTTLS"), e.getMessage());
        // With no parts, received only returns and clears what was recorded.
        assertFalse(received().contains("AUTH"));
    }

    @Test
    void emptyRecipientListFails() {
        // The empty list is refused before any mail is sent.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> client(null).send(List.of(), FROM, "s", "b"));
        assertEquals("there must be at least one 'to' address", e.getMessage());
    }
}
