/*
 * Checks how the installer takes setup files from the share into the repository, unpacks them into
 * a per-revision directory, prepares their config files, copies those files from one revision to
 * another and deletes revisions. It checks notification types, descriptor fields and the files
 * under each revision's bin/java/Data. The working directory is wiped only once for the class, so
 * every test shares one repository, and several add the same setup again and expect that to work.
 * Each test gets a fresh installer and configuration service: installer notifications are recorded
 * from construction on, while configuration notifications are recorded only where a test
 * subscribes.
 */
package quaretix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.InstallationConfigurationState;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationErrorNotification;
import service.serviceapi.notifications.addinsallation.DaletInstallationAddedNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationDoneNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationErrorNotification;
import service.serviceapi.notifications.deleteinstallation.DaletInstallationDeletedNotification;
import service.serviceapi.notifications.deleteinstallation.DeleteDaletInstallationErrorNotification;

/** Adding, configuring and deleting installations from the share, as the installer and configuration MBeans do it. */
class InstallationRepositoryTest {
    /**
     * The three files whose presence InstallationConfigurationState reports, and the ones compared
     * between revisions.
     */
    private static final String[] CONFIG_FILES = {"config.ini", "DaletService.xml", "DaletSoftware.xml"};
    private final DaletLinuxInstallerService installer = new DaletLinuxInstallerService();
    private final DaletInstallationConfigurationService configuration = new DaletInstallationConfigurationService();
    private final List<String> installerNotifications = AgentDirectory.notificationTypes(installer);

    @BeforeAll
    static void prepare() throws Exception {
        AgentDirectory.prepare();
    }

    private DaletInstallationDescriptor add(String setupFile, boolean withDaletSoftwareXml) throws Exception {
        // setupOnShare repacks the archive each time, so adding the same name again still finds a
        // setup on the share.
        installer.addDaletInstallation(AgentDirectory.setupOnShare(setupFile, withDaletSoftwareXml), false, "dalet", "");
        // The descriptor is found by its revision digits appearing in the file name, so
        // "product_ML80_3633_x64_de.exe" yields revision 3633. The result is null when no
        // descriptor matches.
        return installer.getInstalledVersions().stream().filter(d -> setupFile.contains(Long.toString(d.getSelf()))).findFirst().orElse(null);
    }

    private static void assertSameConfigFiles(Path expected, Path actual) throws Exception {
        for (String file : CONFIG_FILES) {
            // The comparison is byte for byte, and the message names the file that differs.
            assertArrayEquals(Files.readAllBytes(expected.resolve(file)), Files.readAllBytes(actual.resolve(file)), file);
        }
    }

    @Test
    void addsAnInstallationFromTheShare() throws Exception {
        DaletInstallationDescriptor added = add("product_ML80_3633_x64_de.exe", true);

        assertEquals(List.of(DaletInstallationAddedNotification.TYPE), installerNotifications);
        // Every field comes from the file name: 3633 is the revision, ML80 the version, de the
        // language, and x64 sets isX64 to true.
        assertEquals(List.of(3633L, "ML80", DaletInstallationState.INSTALLED, "de", true),
                List.of(added.getSelf(), added.getDaletVersion(), added.getState(), added.getLanguage(), added.isX64()));
        InstallationConfigurationState ics = added.getConfigurationState();
        assertTrue(ics.getExistConfigIni() && ics.getExistDaletServiceXml() && ics.getExistDaletSoftwareXml());
        // This resolves to repository/dalet-ML80-3633/bin/java/Data. The archive's bin/java tree
        // lands under the revision directory, so lib/dalet.jar is Data's sibling.
        Path data = AgentDirectory.dataDir("ML80", 3633);
        assertTrue(Files.exists(data.resolve("../lib/dalet.jar")));
        // config.ini is not in the archive. The add creates it with an empty server list.
        assertEquals("[NAME_SERVICE]\nUSE_SERVERS=\n", Files.readString(data.resolve("config.ini")));
        // setupOnShare packs launchAtStartup.l="1", and the add must rewrite it to "0".
        assertEquals("<service launchAtStartup.l=\"0\"/>", Files.readString(data.resolve("DaletService.xml")));
        assertTrue(Files.exists(data.resolve("DaletSoftware.xml")));
    }

    @Test
    void addsTheOtherNameFormAndTheNextSupportedFormat() throws Exception {
        DaletInstallationDescriptor dotted = add("product_ML81.3700_x86_en.exe", true);
        // The dotted form parses like the underscored one, and x86 gives isX64 false.
        assertEquals(List.of(3700L, "ML81", "en", false), List.of(dotted.getSelf(), dotted.getDaletVersion(), dotted.getLanguage(), dotted.isX64()));

        // the share holds 3640 only as .zip, the second format of dis.properties
        AgentDirectory.setupOnShare("product_ML80_3640_x64_fr.zip", true);
        // Only the .zip exists on the share although an .exe is asked for. The add must still
        // succeed and keep the .zip in the repository under its own extension.
        installer.addDaletInstallation("\\\\localhost\\builds\\dalet\\product_ML80_3640_x64_fr.exe", false, "dalet", "");
        assertEquals(List.of(DaletInstallationAddedNotification.TYPE, DaletInstallationAddedNotification.TYPE), installerNotifications);
        assertTrue(Files.exists(AgentDirectory.REPOSITORY.resolve("product_ML80_3640_x64_fr.zip")));
        assertTrue(Files.exists(AgentDirectory.dataDir("ML80", 3640).resolve("DaletSoftware.xml")));
    }

    @Test
    void refusesNamesThatDoNotParseOrSetupsThatDoNotUnpackAndKeepsOneDescriptorARevision() throws Exception {
        // setup.exe does not fit the name pattern. The next setup has a valid name but is not an
        // archive. Each must give one add error and register nothing.
        installer.addDaletInstallation("\\\\localhost\\builds\\dalet\\setup.exe", false, "dalet", "");
        Files.writeString(AgentDirectory.SHARE.resolve("product_ML82_3800_x64_de.exe"), "not an archive");
        installer.addDaletInstallation("\\\\localhost\\builds\\dalet\\product_ML82_3800_x64_de.exe", false, "dalet", "");
        assertEquals(List.of(AddDaletInstallationErrorNotification.TYPE, AddDaletInstallationErrorNotification.TYPE), installerNotifications);
        assertTrue(installer.getInstalledVersions().stream().noneMatch(d -> d.getSelf() == 3800));

        DaletInstallationDescriptor first = add("product_ML80_3633_x64_de.exe", true);
        // The descriptor class as shown does not override equals, so this expects the very same
        // instance back for a repeated add.
        assertEquals(first, add("product_ML80_3633_x64_de.exe", true));
        assertEquals(1, installer.getInstalledVersions().stream().filter(d -> d.getSelf() == 3633).count());
    }

    @Test
    void addsAndConfiguresFromAnotherRevision() throws Exception {
        add("product_ML80_3633_x64_de.exe", true);
        Path from = AgentDirectory.dataDir("ML80", 3633);
        Files.writeString(from.resolve("config.ini"), "[NAME_SERVICE]\nUSE_SERVERS=dalet-server\n");

        // The new revision 3650 is configured from 3633 as part of the add.
        installer.addDaletInstallationAndConfigure(AgentDirectory.setupOnShare("product_ML81_3650_x64_de.exe", true), 3633, false, "dalet", "");

        assertEquals(DaletInstallationAddedNotification.TYPE, installerNotifications.get(installerNotifications.size() - 1));
        assertSameConfigFiles(from, AgentDirectory.dataDir("ML81", 3650));
    }

    @Test
    void configuresAVersionFromAnotherOne() throws Exception {
        add("product_ML80_3633_x64_de.exe", true);
        add("product_ML81.3700_x86_en.exe", true);
        // The listener is subscribed after the adds, so only configureVersion's notification is
        // counted.
        List<String> notifications = AgentDirectory.notificationTypes(configuration);

        // The target revision comes first and the source second: 3700 gets 3633's files.
        configuration.configureVersion(3700, 3633, false);

        assertEquals(List.of(ConfigureInstallationDoneNotification.TYPE), notifications);
        assertSameConfigFiles(AgentDirectory.dataDir("ML80", 3633), AgentDirectory.dataDir("ML81", 3700));
    }

    @Test
    void doesNotConfigureFromARevisionWithoutConfigFiles() throws Exception {
        add("product_ML80_3633_x64_de.exe", true);
        // 3660 is added without DaletSoftware.xml, and its configuration state must say so.
        assertFalse(add("product_ML80_3660_x64_de.exe", false).getConfigurationState().getExistDaletSoftwareXml());
        Path target = AgentDirectory.dataDir("ML80", 3633);
        String serviceXml = Files.readString(target.resolve("DaletService.xml"));
        List<String> notifications = AgentDirectory.notificationTypes(configuration);

        configuration.configureVersion(3633, 3660, false);
        configuration.configureVersion(3633, 1234, false);

        assertEquals(List.of(ConfigureInstallationErrorNotification.TYPE, ConfigureInstallationErrorNotification.TYPE), notifications);
        assertEquals(serviceXml, Files.readString(target.resolve("DaletService.xml")));
    }

    @Test
    void deletesAnInstallationWithItsFilesOnly() throws Exception {
        add("product_ML80_3670_x64_de.exe", true);
        // 367's digits are a prefix of 3670's, so deleting 367 must not touch files whose names
        // merely start with the same digits.
        add("product_ML80_367_x64_de.exe", true);

        installer.deleteDaletInstallation(367);

        assertEquals(List.of(DaletInstallationAddedNotification.TYPE, DaletInstallationAddedNotification.TYPE,
                DaletInstallationDeletedNotification.TYPE), installerNotifications);
        // The revision directory dalet-ML80-367 and the repository's copy of its setup are both
        // removed, while 3670's are kept.
        assertFalse(Files.exists(AgentDirectory.REPOSITORY.resolve("dalet-ML80-367")));
        assertFalse(Files.exists(AgentDirectory.REPOSITORY.resolve("product_ML80_367_x64_de.exe")));
        assertTrue(installer.getInstalledVersions().stream().noneMatch(d -> d.getSelf() == 367));
        assertTrue(Files.exists(AgentDirectory.dataDir("ML80", 3670).resolve("DaletSoftware.xml")));
        assertTrue(Files.exists(AgentDirectory.REPOSITORY.resolve("product_ML80_3670_x64_de.exe")));
    }

    @Test
    void refusesToDeleteTheActiveRevision() throws Exception {
        add("product_ML80_3680_x64_de.exe", true);
        installer.activateDaletInstallation(3680, "dalet", "");
        try {
            // Deleting the active revision must fail with an error notification and leave its
            // files in place.
            installer.deleteDaletInstallation(3680);

            assertEquals(DeleteDaletInstallationErrorNotification.TYPE, installerNotifications.get(installerNotifications.size() - 1));
            assertTrue(Files.exists(AgentDirectory.dataDir("ML80", 3680)));
        } finally {
            // Deactivating in finally keeps this revision from staying active into later tests,
            // even when an assertion fails.
            installer.deactivateDaletInstallation();
        }
    }

    @Test
    void answersQuestionsAboutInstallations() throws Exception {
        assertNull(configuration.getServerLicense(null));
        add("product_ML80_3633_x64_de.exe", true);
        add("product_ML81.3700_x86_en.exe", true);

        // A match needs both the revision and the version.
        assertTrue(installer.hasDaletInstallation(3633, "ML80"));
        assertFalse(installer.hasDaletInstallation(9999, "ML80"));
        assertEquals("", installer.getDaletInstallerVersion());
        assertEquals(0, installer.ping());
        installer.activateDaletInstallation(3633, "dalet", "");
        try {
            // The active revision and an inactive one are both found by revision.
            assertEquals(3633, installer.getDaletInstallation(3633).getSelf());
            assertEquals(3700, installer.getDaletInstallation(3700).getSelf());
            assertEquals("3633", configuration.getServerLicense(null));
        } finally {
            installer.deactivateDaletInstallation();
        }
    }
}
