// Stand-in server (no Minecraft server here): the start. Runs in ./run with the plugin jar given as argument,
// reads console lines until "stop" or end of input, prints what they produce, then shuts down.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar standin-server.jar <plugin jar>");
            System.exit(2);
        }
        // Server and library logs on one line each, as "[logger] LEVEL: text".
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("run"));
        server.enablePlugin(server.loadPlugin(new File(args[0])));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.run(line).forEach(System.out::println);
        }
        server.shutdown();
    }
}
