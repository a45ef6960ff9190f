package com.sylemex.shadow.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;


/**
 * The host's part for the tests: starts the cloud stand-in (stubs/CloudStub.java) once per JVM,
 * and keeps every line it prints.
 * The process and its lines live in the system properties, which every Robolectric sandbox shares.
 */
public final class Cloud {
    private static final String LINES = "cloud.stub.lines";
    private static final String PROCESS = "cloud.stub.process";

    private Cloud() {
    }

    @SuppressWarnings("unchecked")
    private static synchronized List<String> lines() {
        List<String> lines = (List<String>) System.getProperties().get(LINES);
        if (lines != null) return lines;
        // Android's default hostname verifier, which the host (not the JDK) provides
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        List<String> started = Collections.synchronizedList(new ArrayList<>());
        try {
            Process process = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/CloudStub.java")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            Thread thread = new Thread(() -> {
                try {
                    for (String line; (line = reader.readLine()) != null; ) started.add(line);
                } catch (Exception ignored) {
                    // the stand-in has stopped
                }
            }, "cloud-stub");
            thread.setDaemon(true);
            thread.start();
            System.getProperties().put(PROCESS, process);
            System.getProperties().put(LINES, started);
            await(0, "ready", 60_000);
        } catch (Exception e) {
            throw new IllegalStateException("The cloud stand-in did not start", e);
        }
        return started;
    }

    /** Starts the stand-in if needed; returns the index from which later lines are looked for. */
    public static int mark() {
        return lines().size();
    }

    /** Waits for a line at or after {@code from} matching {@code regex}, driving the main looper. */
    public static Matcher await(int from, String regex) {
        return await(from, regex, 30_000);
    }

    private static Matcher await(int from, String regex, long timeoutMillis) {
        Pattern pattern = Pattern.compile(regex);
        Matcher[] found = new Matcher[1];
        Host.idleUntil(() -> {
            List<String> lines = lines();
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++) {
                    Matcher matcher = pattern.matcher(lines.get(i));
                    if (matcher.find()) {
                        found[0] = matcher;
                        return true;
                    }
                }
            }
            return false;
        }, timeoutMillis, "a cloud line matching " + regex);
        return found[0];
    }

    /** Whether the stand-in printed a line matching {@code regex} at or after {@code from}. */
    public static boolean printed(int from, String regex) {
        List<String> lines = lines();
        synchronized (lines) {
            for (int i = from; i < lines.size(); i++) {
                if (Pattern.compile(regex).matcher(lines.get(i)).find()) return true;
            }
        }
        return false;
    }

    /** Types a line on the stand-in's standard input, e.g. "send 0 vmm status 5". */
    public static void send(String command) {
        lines();
        try {
            OutputStream in = ((Process) System.getProperties().get(PROCESS)).getOutputStream();
            in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
