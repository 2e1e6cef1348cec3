package com.quarevan.coinmaker;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executor;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the replacement server of stubs/server as its own process, once for the JVM, unless one
 * is already listening; and runs the app's AsyncTasks on the calling thread, so that a request has
 * its answer when the call that started it returns.
 */
final class TestServer {

    static void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        if (listening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process server = new ProcessBuilder(java, "stubs/server/CoinServer.java",
                "stubs/server/server.properties", "target/server.jks", "coinmaker").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.destroy();
            }
        });
        for (int i = 0; i < 150 && !listening(); i++) {
            Thread.sleep(200);
        }
    }

    private static boolean listening() {
        for (int port : new int[]{80, 443}) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.getPort();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }
}
