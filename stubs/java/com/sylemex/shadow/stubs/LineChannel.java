package com.sylemex.shadow.stubs;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the native streaming library libShadowFramework (see the Shadow*Engine
 * classes beside this one): one channel of the library, a plain TCP connection to the address the
 * app gave, carrying one UTF-8 line per message (the line protocol it shares with the cloud
 * stand-in, stubs/CloudStub.java).
 *
 * start() connects on the channel's own thread, then reads the host's lines on that thread and
 * hands them, split into words, to the channel's Listener. Lines sent before the connection is up
 * wait and go out right after it connects. After stop() no Listener method is called again: every
 * call runs under the same lock that stop() takes, so once stop() returns the channel is silent.
 * A channel that failed, was closed by the host or was stopped sends nothing more.
 */
final class LineChannel {

    private static final String TAG = "StandIn";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    interface Listener {
        void onConnected();

        void onLine(String[] words);

        void onConnectFailed(IOException error);

        /**
         * The host closed the connection (error null) or reading failed.
         */
        void onClosed(IOException error);
    }

    private final String host;
    private final int port;
    private final String name;

    private final Object callbackLock = new Object();
    private final Object writeLock = new Object();
    private final List<String> pending = new ArrayList<>();
    private boolean started;
    private volatile boolean stopped;
    private boolean ended;
    private Socket socket;
    private Writer writer;

    LineChannel(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    void start(Listener listener) {
        synchronized (callbackLock) {
            if (started || stopped) {
                return;
            }
            started = true;
        }
        Thread thread = new Thread(() -> run(listener), name + " channel " + host + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private void run(Listener listener) {
        Socket connection = new Socket();
        try {
            connection.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            synchronized (writeLock) {
                if (stopped) {
                    connection.close();
                    return;
                }
                socket = connection;
                writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));
                for (String line : pending) {
                    writer.write(line);
                    writer.write('\n');
                }
                pending.clear();
                writer.flush();
            }
        } catch (IOException e) {
            Log.w(TAG, name + " channel: connect to " + host + ":" + port + " failed: " + e);
            end();
            deliver(() -> listener.onConnectFailed(e));
            return;
        }

        deliver(listener::onConnected);
        IOException failure = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) {
                    String[] words = trimmed.split("\\s+");
                    deliver(() -> listener.onLine(words));
                }
            }
        } catch (IOException e) {
            failure = e;
        } finally {
            end();
        }
        IOException error = failure;
        deliver(() -> listener.onClosed(error));
    }

    private void deliver(Runnable callback) {
        synchronized (callbackLock) {
            if (!stopped) {
                callback.run();
            }
        }
    }

    /**
     * Writes one line, or keeps it until the connection is up. False once the channel has ended
     * or when writing fails.
     */
    boolean send(String line) {
        synchronized (writeLock) {
            if (stopped || ended) {
                return false;
            }
            if (writer == null) {
                pending.add(line);
                return true;
            }
            try {
                writer.write(line);
                writer.write('\n');
                writer.flush();
                return true;
            } catch (IOException e) {
                Log.w(TAG, name + " channel: write failed: " + e);
                return false;
            }
        }
    }

    /**
     * Closes the connection; no Listener method runs after this returns.
     */
    void stop() {
        synchronized (callbackLock) {
            stopped = true;
        }
        end();
    }

    private void end() {
        Socket connection;
        synchronized (writeLock) {
            ended = true;
            pending.clear();
            connection = socket;
            socket = null;
            writer = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Logs a line the channel could not read and drops it, as the library drops a bad message.
     */
    void malformed(String[] words, RuntimeException e) {
        Log.w(TAG, name + " channel: ignored line '" + String.join(" ", words) + "': " + e);
    }

    static String flag(boolean value) {
        return value ? "1" : "0";
    }

    static boolean flag(String word) {
        return "1".equals(word) || "true".equalsIgnoreCase(word);
    }
}
