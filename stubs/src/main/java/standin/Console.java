// Stand-in (stubs/): the stand-in server's console, its start (main). Not Paper.
// java -jar paper-standin.jar [--license-port N] <plugin.jar>... ; run in the server folder.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        int licensePort = 8765;
        List<File> jars = new ArrayList<>();
        for (int k = 0; k < args.length; k++) {
            if (args[k].equals("--license-port")) licensePort = Integer.parseInt(args[++k]);
            else jars.add(new File(args[k]));
        }
        StandinServer server = new StandinServer(new File("."), System.out);
        LicenseServer licenses = new LicenseServer(licensePort);
        licenses.start();
        server.print("[INFO] Licence server stand-in on 127.0.0.1:" + licenses.getPort());
        for (File jar : jars) {
            try {
                server.enablePlugin(server.loadPlugin(jar));
            } catch (Exception e) {
                server.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.print("[INFO] Done. Type a verb or a command; stop exits.");
        // The main thread is the tick thread: one console line, then one tick, every 50 ms.
        while (true) {
            long next = System.currentTimeMillis() + 50;
            // Takes at most one queued console line per 50 ms tick, so a burst of lines is spread
            // over several ticks; a Paper server runs every pending console command in one tick.
            String line = lines.poll();
            if (line != null && line.trim().equalsIgnoreCase("stop")) break;
            if (line != null) server.console(line);
            server.getScheduler().tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        server.shutdown();
        licenses.stop();
        server.print("[INFO] Stopped.");
        System.exit(0);
    }
}
