/*
 * Drives an in-process DaletLinuxInstallerService through activating, switching, deactivating,
 * starting and stopping revisions, and checks each step three ways: the notification types it
 * broadcasts, the symbolic link that points at the active revision's bin/java, and the states of
 * the descriptors it hands out. A class-wide setup wipes the working directory once and adds three
 * revisions that every test shares. JUnit builds a new instance for each test, so each test gets a
 * fresh installer whose listener records only that test's notifications, and positions in that
 * list count from the test's first call. The teardown stops and deactivates so no test inherits an
 * active revision, and the last test rebuilds the repository manager through its private
 * constructor to check what a restart restores.
 */
package quaretix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.notifications.activateinstallation.ActivateDaletInstallationErrorNotification;
import service.serviceapi.notifications.activateinstallation.DaletInstallationActivatedNotification;
import service.serviceapi.notifications.activateinstallation.SwitchDaletInstallationErrorNotification;
import service.serviceapi.notifications.deactivateinstallation.DaletInstallationDeactivatedNotification;
import service.serviceapi.notifications.startinstallation.DaletInstallationStartedNotification;
import service.serviceapi.notifications.startinstallation.StartDaletInstallationErrorNotification;
import service.serviceapi.notifications.stopinstallation.DaletInstallationStoppedNotification;
import service.serviceapi.notifications.stopinstallation.StopDaletInstallationErrorNotification;

/** Activating, switching, starting and stopping installations, and the agent's restart, as the installer MBean does it. */
class ActiveInstallationTest {
    /**
     * A symbolic link whose target is the active revision's bin/java directory; assertActiveDir
     * reads it.
     */
    private static final Path ACTIVE_DIR = AgentDirectory.REPOSITORY.resolve("ActiveDaletDir");
    private final DaletLinuxInstallerService installer = new DaletLinuxInstallerService();
    /**
     * The listener is registered while the field is set up, before any test call, so index 0 of
     * this list is always the first notification the test itself causes.
     */
    private final List<String> notifications = AgentDirectory.notificationTypes(installer);

    @BeforeAll
    static void addInstallations() throws Exception {
        // This wipes everything in the working directory, so it must come before any add.
        AgentDirectory.prepare();
        // This installer has no listener, so the three adds below never show up in any test's
        // notification list.
        DaletLinuxInstallerService installer = new DaletLinuxInstallerService();
        // 3633 and 3700 are packed with DaletSoftware.xml. 3700 uses the dotted name form.
        installer.addDaletInstallation(AgentDirectory.setupOnShare("product_ML80_3633_x64_de.exe", true), false, "dalet", "");
        installer.addDaletInstallation(AgentDirectory.setupOnShare("product_ML81.3700_x64_de.exe", true), false, "dalet", "");
        // 3660 is packed without DaletSoftware.xml. Only
        // refusesToStartWhileAConfigFileIsMissingUntilConfigured relies on that gap.
        installer.addDaletInstallation(AgentDirectory.setupOnShare("product_ML80_3660_x64_de.exe", false), false, "dalet", "");
    }

    @AfterEach
    void leaveNothingActive() throws Exception {
        // Stopping comes first, which turns a RUNNING revision back into ACTIVE.
        // stopWithNothingActiveSendsAnError shows that a stop with nothing active only sends an
        // error notification, so this line does not fail after a test that activated nothing.
        installer.stopDaletInstallation();
        installer.deactivateDaletInstallation();
    }

    /**
     * The installer is queried on every call rather than once, so each assertion sees the current
     * state. The result is null while nothing is active.
     */
    private DaletInstallationDescriptor active() throws Exception {
        return installer.getActiveDaletInstallation();
    }

    /**
     * The link target may be relative, so it is resolved against the link's own absolute parent
     * before being compared. For example, "dalet-ML80-3633" expects the link to lead to
     * repository/dalet-ML80-3633/bin/java.
     */
    private static void assertActiveDir(String versionedDir) throws Exception {
        assertEquals(AgentDirectory.REPOSITORY.resolve(versionedDir).resolve("bin/java").toAbsolutePath(),
                ACTIVE_DIR.toAbsolutePath().getParent().resolve(Files.readSymbolicLink(ACTIVE_DIR)));
    }

    /**
     * The service process is started and stopped through systemctl, which the agent does not wait
     * for, so isRunning is polled: up to 100 tries 50 ms apart, about five seconds, before the
     * assertion fails.
     */
    private static void awaitDsService(boolean running) throws InterruptedException {
        AgentDirectory.await(() -> DaletServiceProcessManagement.isRunning() == running);
    }

    @Test
    void activatesAnInstallation() throws Exception {
        installer.activateDaletInstallation(3633, "dalet", "");

        // Activation must send exactly one notification.
        assertEquals(List.of(DaletInstallationActivatedNotification.TYPE), notifications);
        assertActiveDir("dalet-ML80-3633");
        assertEquals(3633, active().getSelf());
        assertEquals(DaletInstallationState.ACTIVE, active().getState());
    }

    @Test
    void deactivatesTheActiveInstallation() throws Exception {
        installer.activateDaletInstallation(3633, "dalet", "");
        DaletInstallationDescriptor activated = active();

        installer.deactivateDaletInstallation();

        assertEquals(List.of(DaletInstallationActivatedNotification.TYPE, DaletInstallationDeactivatedNotification.TYPE), notifications);
        assertFalse(installer.hasActiveDaletInstallation());
        assertEquals(DaletInstallationState.INSTALLED, activated.getState());
    }

    @Test
    void switchesTheActiveInstallation() throws Exception {
        installer.activateDaletInstallation(3633, "dalet", "");
        DaletInstallationDescriptor former = active();

        installer.switchActiveDaletInstallation(3700, "dalet", "", false);

        assertEquals(List.of(DaletInstallationActivatedNotification.TYPE, DaletInstallationDeactivatedNotification.TYPE,
                DaletInstallationActivatedNotification.TYPE), notifications);
        assertActiveDir("dalet-ML81-3700");
        assertEquals(DaletInstallationState.INSTALLED, former.getState());
        assertEquals(3700, active().getSelf());
        assertEquals(DaletInstallationState.ACTIVE, active().getState());
    }

    @Test
    void refusesToActivateTheActiveOneOrToSwitchToWhatIsNotInstalled() throws Exception {
        installer.activateDaletInstallation(3633, "dalet", "");
        // Clearing here leaves only the notifications of the refused calls below.
        notifications.clear();

        installer.activateDaletInstallation(3633, "dalet", "");
        // Only the first entry is checked, so the refusal may be followed by further
        // notifications.
        assertEquals(ActivateDaletInstallationErrorNotification.TYPE, notifications.get(0));

        notifications.clear();
        // 9999 was never added. The switch must send exactly one error and leave 3633 active, with
        // the link unchanged.
        installer.switchActiveDaletInstallation(9999, "dalet", "", false);
        assertEquals(List.of(SwitchDaletInstallationErrorNotification.TYPE), notifications);
        assertEquals(3633, active().getSelf());
        assertEquals(DaletInstallationState.ACTIVE, active().getState());
        assertActiveDir("dalet-ML80-3633");
    }

    @Test
    void startsTheDaletService() throws Exception {
        installer.activateDaletInstallation(3633, "dalet", "");

        installer.startDaletInstallation();

        assertEquals(DaletInstallationStartedNotification.TYPE, notifications.get(1));
        // The descriptor already reads RUNNING when the call returns, but the process itself is
        // only awaited afterwards.
        assertEquals(DaletInstallationState.RUNNING, active().getState());
        awaitDsService(true);
    }

    @Test
    void stopsTheDaletService() throws Exception {
        installer.activateDaletInstallation(3633, "dalet", "");
        installer.startDaletInstallation();
        awaitDsService(true);

        installer.stopDaletInstallation();

        // Indices 0 and 1 hold the activation and the start. Stopping returns the revision to
        // ACTIVE, not INSTALLED.
        assertEquals(DaletInstallationStoppedNotification.TYPE, notifications.get(2));
        assertEquals(DaletInstallationState.ACTIVE, active().getState());
        awaitDsService(false);
    }

    @Test
    void refusesToStartWhileAConfigFileIsMissingUntilConfigured() throws Exception {
        installer.activateDaletInstallation(3660, "dalet", "");

        // 3660 lacks DaletSoftware.xml, so the start is refused and the revision stays ACTIVE.
        installer.startDaletInstallation();
        assertEquals(StartDaletInstallationErrorNotification.TYPE, notifications.get(1));
        assertEquals(DaletInstallationState.ACTIVE, active().getState());

        // The target revision comes first and the source second, so 3660 receives 3633's config
        // files. This service broadcasts on its own, so its notifications are not added to the
        // list, and the next start's notification lands at index 2.
        new DaletInstallationConfigurationService().configureVersion(3660, 3633, false);
        installer.startDaletInstallation();
        assertEquals(DaletInstallationStartedNotification.TYPE, notifications.get(2));
        assertEquals(DaletInstallationState.RUNNING, active().getState());
    }

    @Test
    void stopWithNothingActiveSendsAnError() throws Exception {
        // This relies on the teardown of earlier tests having left nothing active.
        assertNull(active());

        installer.stopDaletInstallation();

        assertEquals(List.of(StopDaletInstallationErrorNotification.TYPE), notifications);
    }

    @Test
    void restartBringsTheRepositoryBackAndARunningRevisionWithoutItsServiceAsActive() throws Exception {
        installer.activateDaletInstallation(3633, "dalet", "");
        installer.startDaletInstallation();
        awaitDsService(true);
        // The service is stopped behind the agent's back and the settings file is moved aside, so
        // the manager below finds a revision recorded as RUNNING whose service is down, and no
        // dis.properties.
        AgentDirectory.run(Paths.get("."), "systemctl", "stop", "ds-service");
        Files.move(Paths.get("dis.properties"), Paths.get("dis.properties.new"));

        // The constructor is private and takes no arguments. Reflection is used to build a second
        // manager over the same working directory, which acts as a restart.
        Constructor<DisRepositoryManager> start = DisRepositoryManager.class.getDeclaredConstructor();
        start.setAccessible(true);
        DisRepositoryManager restarted = start.newInstance();
        // The manager is shut down right away. The queries below still expect answers from what it
        // loaded while being built.
        restarted.shutdown();

        assertTrue(Files.exists(Paths.get("dis.properties")));
        // Three revisions: 3633, 3700 and 3660 from addInstallations.
        assertEquals(3, restarted.getInstalledVersions().size());
        assertEquals(3633, restarted.getActiveDaletInstallation().getSelf());
        // A revision that was RUNNING but whose service is down comes back as ACTIVE.
        assertEquals(DaletInstallationState.ACTIVE, restarted.getActiveDaletInstallation().getState());

        // a repository.bin that can't be read stops the start and stays as it is
        Path repository = AgentDirectory.REPOSITORY.resolve("repository.bin");
        byte[] unreadable = "not a repository".getBytes();
        Files.write(repository, unreadable);
        // Reflection wraps anything the constructor throws in InvocationTargetException, so the
        // manager's own exception is checked as its cause.
        assertTrue(assertThrows(InvocationTargetException.class, start::newInstance).getCause() instanceof DisRepositoryManagerRuntimeException);
        // The unreadable file must be left byte for byte as written, not replaced or emptied.
        assertArrayEquals(unreadable, Files.readAllBytes(repository));
    }
}
