// Part of the server stand-in: the console entry point.
// java -jar standin-server.jar [--folia] [--folia-jar PATH] [--without NAME,...] [--dir DIR]
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        boolean folia = false;
        File foliaJar = null;
        File dir = new File(".");
        Set<String> without = new HashSet<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--folia" -> folia = true;
                case "--folia-jar" -> foliaJar = new File(args[++i]);
                case "--without" -> without.addAll(Arrays.asList(args[++i].split(",")));
                case "--dir" -> dir = new File(args[++i]);
                default -> {
                    System.err.println("Usage: java -jar standin-server.jar [--folia] [--folia-jar PATH] [--without NAME,...] [--dir DIR]");
                    System.exit(2);
                }
            }
        }
        if (folia && foliaJar == null) {
            // stubs/target/standin-server.jar -> stubs/folia/target/standin-folia-1.0.0.jar
            File jar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            foliaJar = new File(jar.getAbsoluteFile().getParentFile().getParentFile(), "folia/target/standin-folia-1.0.0.jar");
        }
        if (folia && !foliaJar.isFile()) {
            System.err.println("Folia jar not found: " + foliaJar + " (build stubs/folia or pass --folia-jar PATH)");
            System.exit(2);
        }
        StandinServer server = StandinServer.start(dir, folia, folia ? foliaJar : null, without);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            server.run(line.strip());
            if (line.strip().equals("stop")) break;
        }
        server.stop();
        System.exit(0);
    }
}
