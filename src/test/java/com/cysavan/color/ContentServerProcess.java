package com.cysavan.color;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Runs the content stand-in server (stubs/server) on a free loopback port and points the app's
 * config_url setting at it.
 */
public final class ContentServerProcess implements AutoCloseable {
    public final String base;
    private final Process process;

    /** Serves dataDir (a copy of stubs/server/data when a test edits it). */
    public ContentServerProcess(File dataDir) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/ContentServer.java", String.valueOf(port), dataDir.getPath())
                .redirectErrorStream(true).start();
        // the server prints one line once it listens
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // getApplicationInfo hands out copies: the setting is changed in the package manager's own record
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.cysavan.color").applicationInfo
                .metaData.putString("config_url", base + "/config");
    }

    public ContentServerProcess() throws Exception {
        this(new File("stubs/server/data"));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
