// Host side: starts the operator servers' stand-in (stubs/server/StubServer.java) in a process
// of its own, as the app would find them on the network, and stops it when asked or at exit.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class StubServerProcess {
    // Kept in the system properties: Robolectric's sandbox loads this class anew, and every copy
    // must see the one process.
    private static final String PROCESS = "stubs.server.process";

    private StubServerProcess() {
    }

    public static synchronized void start() throws IOException {
        Process running = (Process) System.getProperties().get(PROCESS);
        if (running != null && running.isAlive()) return;
        Process started = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djdk.net.hosts.file=stubs/hosts", "stubs/server/StubServer.java")
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log")))
                .start();
        System.getProperties().put(PROCESS, started);
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.equals("READY")) {
            // Waits for the server to say that every listener is up.
        }
        if (line == null) throw new IOException("stub server did not start; see target/stub-server.log");
    }

    public static synchronized void stop() throws InterruptedException {
        Process running = (Process) System.getProperties().remove(PROCESS);
        if (running == null) return;
        running.destroy();
        running.waitFor();
    }
}
