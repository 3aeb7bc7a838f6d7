/*
 * Launches the outside processes the app's tests talk to, a mosquitto broker and a python3 chat
 * server that also listens for SMTP, and publishes their addresses as scrapbook.* system
 * properties that the app reads. start runs from the JUnit run listener before any test and again
 * from each test's setUp; it is synchronized, and only the first call launches anything, while
 * later ones just reload the data directory. waitFor is the polling helper tests use to let the
 * main looper handle replies from these processes.
 */
package com.ellenor.scrapbook;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-ins once a test JVM (chat server, SMTP, mosquitto) and points the app's settings at them. Surefire
 * runs it as a listener, so the settings are in place before any test loads the app's classes.
 */
public final class Servers extends RunListener {
    /**
     * Temporary directory passed to the chat server as its data folder; tests read the mails it
     * stores there.
     */
    public static File data;

    @Override
    public void testRunStarted(Description description) {
        start();
    }

    public static synchronized void start() {
        // scrapbook.server is set last, so its presence means the processes are up and every other
        // property is already in place.
        if (System.getProperty("scrapbook.server") != null) {
            data = new File(System.getProperty("scrapbook.data"));
            return;
        }
        try {
            int http = freePort(), smtp = freePort(), mqtt = freePort();
            data = Files.createTempDirectory("scrapbook-stub").toFile();
            final Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(mqtt)).redirectErrorStream(true)
                    .redirectOutput(new File(data, "mosquitto.log")).start();
            File root = new File(System.getProperty("project.basedir", "."));
            final Process server = new ProcessBuilder("python3", new File(root, "stubs/chat_server.py").getPath(),
                    "--port", "" + http, "--smtp-port", "" + smtp, "--mqtt-port", "" + mqtt, "--data", data.getPath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Nothing else stops the two processes, so this hook destroys them when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> { server.destroy(); broker.destroy(); }));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line;
            // Blocks until the server prints a line containing "ready" or closes its output, so
            // the properties are published only once it is listening.
            while ((line = out.readLine()) != null && !line.contains("ready")) { }
            System.setProperty("scrapbook.data", data.getPath());
            System.setProperty("scrapbook.mqtt", "tcp://127.0.0.1:" + mqtt);
            System.setProperty("scrapbook.smtp.host", "127.0.0.1");
            System.setProperty("scrapbook.smtp.port", "" + smtp);
            System.setProperty("scrapbook.server", "http://127.0.0.1:" + http);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is read back and released for a
        // process to use.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds (background tasks and server replies take real time). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        // Gives up after 20 seconds, checking about every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs queued main-thread work, such as posted results of background
            // tasks, before the condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
