package quaretix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * The working directory the tests run in (surefire's, with stubs/bin first on PATH): the agent's settings,
 * its folders and the share that the mount stand-in serves.
 */
final class AgentDirectory {
    /**
     * Relative paths resolve against the working directory, which prepare empties.
     */
    static final Path REPOSITORY = Paths.get("repository");
    static final Path SHARE = Paths.get("shares", "localhost", "builds", "dalet");

    private AgentDirectory() {
    }

    /** Lays the directory out as a first start of the agent finds it; call it before the agent's code runs. */
    static void prepare() throws IOException {
        Path here = Paths.get(".");
        try (Stream<Path> files = Files.walk(here)) {
            // Reverse order puts ./a/b before ./a, so each directory is already empty when it is
            // deleted. The working directory itself is kept.
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                if (!f.equals(here)) Files.delete(f);
            }
        }
        for (String settings : new String[] {"dis.properties", "dis-license-key.properties"}) {
            // basedir must be set, as surefire sets it; without it Paths.get throws
            // NullPointerException.
            Files.copy(Paths.get(System.getProperty("basedir"), "agent", settings), Paths.get(settings));
        }
        Files.createDirectories(REPOSITORY);
        Files.createDirectories(Paths.get("mnt"));
        Files.createDirectories(SHARE);
    }

    /** Puts a setup file on the share: an archive of bin/java and of the config files kept under $APPDATA. */
    static String setupOnShare(String fileName, boolean withDaletSoftwareXml) throws Exception {
        Path content = Files.createTempDirectory("setup");
        // ProcessBuilder uses no shell, so $APPDATA and $_0_ stay literal folder names inside the
        // archive.
        Path appData = Files.createDirectories(content.resolve("$APPDATA/$_0_"));
        // The jar's content is the file name, so every setup archive differs.
        Files.writeString(Files.createDirectories(content.resolve("bin/java/lib")).resolve("dalet.jar"), fileName);
        Files.writeString(appData.resolve("DaletService.xml"), "<service launchAtStartup.l=\"1\"/>");
        if (withDaletSoftwareXml) {
            Files.writeString(appData.resolve("DaletSoftware.xml"), String.format("<software setup=\"%s\"/>", fileName));
        }
        // Names ending in .zip get a zip archive; any other name, .exe included, gets 7z.
        run(content, "7z", "a", fileName.endsWith(".zip") ? "-tzip" : "-t7z",
                SHARE.resolve(fileName).toAbsolutePath().toString(), "bin", "$APPDATA");
        // The UNC form \\localhost\builds\dalet\<name>, which corresponds to SHARE.
        return "\\\\localhost\\builds\\dalet\\" + fileName;
    }

    static void run(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read before waitFor, so a full pipe can't block the process. Stderr is merged
        // into it.
        String output = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor() == 0, String.join(" ", command) + ": " + output);
    }

    static Path dataDir(String version, long revision) {
        // For example, ("ML80", 3633) gives repository/dalet-ML80-3633/bin/java/Data.
        return REPOSITORY.resolve(String.format("dalet-%s-%s/bin/java/Data", version, revision));
    }

    /** The types of the notifications that the service sends from now on. */
    static List<String> notificationTypes(NotificationBroadcasterSupport service) {
        List<String> types = new CopyOnWriteArrayList<>();
        // A copy-on-write list accepts adds from whichever thread delivers the notification.
        service.addNotificationListener((Notification n, Object handback) -> types.add(n.getType()), null, null);
        return types;
    }

    /** Waits for what the agent leaves to a process it does not wait for (systemctl). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s. The assertion then re-checks, so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
