/*
 * Declares the repository contract that the installer service delegates installation lifecycle
 * work and queries to. Lifecycle methods return the affected installation's descriptor, which the
 * service inspects for null and state to choose which notification to send.
 */
package quaretix;

import java.io.IOException;
import java.util.List;

import service.serviceapi.DaletInstallationDescriptor;

/**
 * Package-private; the service gets its only implementation through
 * DisRepositoryManager.getInstance().
 */
interface DisRepository {
    DaletInstallationDescriptor addDaletInstallation(String daletVersionSetupPath);

    DaletInstallationDescriptor addDaletInstallationAndConfigure(String daletVersionSetupPath, long configureFrom);

    DaletInstallationDescriptor deleteDaletInstallation(long revisionId) throws Exception;

    DaletInstallationDescriptor activateDaletInstallation(long revisionId, String daletServiceUser, String daletServicePassword) throws Exception;

    DaletInstallationDescriptor switchActiveDaletInstallation(long toRevisionId, String daletServiceUser, String daletServicePassword) throws Exception;

    DaletInstallationDescriptor stopDaletInstallation() throws Exception;

    DaletInstallationDescriptor startDaletInstallation() throws Exception;

    DaletInstallationDescriptor configureVersion(long revisionId, long configureFromRevisionId, boolean withoutJava) throws IOException;

    /**
     * The service treats false as a failed deactivation.
     */
    boolean deactivateDaletInstallation() throws IOException;

    boolean hasDaletInstallation(long revisionId, String version);

    boolean hasActiveDaletInstallation();

    String getDaletInstallerVersion();

    String getClientLicenseKey();

    String getServerLicenseKey();

    String getDispatcherLicenseKey();

    String getOneCutLicenseKey();

    String getWebServiceLicenseKey();

    /**
     * The service treats null as meaning no installation is active.
     */
    DaletInstallationDescriptor getActiveDaletInstallation();

    DaletInstallationDescriptor getDaletInstallation(long revisionId);

    List<DaletInstallationDescriptor> getInstalledVersions();

    void shutdown();
}
