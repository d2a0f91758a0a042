package com.cybenex.gpcp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the device stand-in of stubs/ on the far end of a socat pty pair, with the
 * program's end linked at the given port path.
 */
public class StandInDevice implements AutoCloseable {

    public final String port;
    final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    private final Process socat;
    private final Process device;

    public StandInDevice(String port, Path dir, String... options) throws Exception {
        this.port = port;
        Path deviceEnd = dir.resolve("device-end-" + System.nanoTime());
        // This clears a stale link at the port so socat can create it; it matters for fixed paths
        // under /dev.
        new File(port).delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + deviceEnd)
                .redirectErrorStream(true).start();
        // Waits up to 5 s for socat to create both links.
        for (int i = 0; i < 100 && !(Files.exists(Path.of(port)) && Files.exists(deviceEnd)); i++) {
            Thread.sleep(50);
        }
        // Starts the stub from its source with the test JVM's own java. The path is relative, so
        // it resolves against the working directory.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/photoclock/DeviceStandIn.java", deviceEnd.toString()));
        command.addAll(List.of(options));
        device = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    log.add(line);
                }
            } catch (IOException ignored) {
                // the stand-in was stopped
            }
        });
        // A daemon thread, so it never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        awaitLog("PhotoClock II stand-in");
    }

    /**
     * Waits for the stand-in to print a line starting with the given text, and returns it.
     */
    public String awaitLog(String start) throws InterruptedException {
        // Waits up to 20 s for each line. Lines that do not match are discarded, so a later call
        // cannot find them.
        for (String line; (line = log.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("stand-in never printed " + start);
    }

    @Override
    public void close() {
        device.destroy();
        socat.destroy();
        // socat removes its links as it exits; waiting keeps that from racing the temp folder's cleanup.
        socat.onExit().join();
    }
}
