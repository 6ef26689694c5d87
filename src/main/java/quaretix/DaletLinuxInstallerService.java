/*
 * Runs a JMX agent that manages installations on this host. main names a per-host log file, starts
 * an RMI registry, registers three MBeans with the platform MBean server and opens an SSL RMI
 * connector so remote clients can call them. The lifecycle methods (add, delete, activate,
 * deactivate, switch, start, stop) hand each request to one shared DisRepository and report the
 * outcome as JMX notifications; most catch failures and send an error notification, while
 * switchActiveDaletInstallation rethrows repository failures. shutdown undoes what main set up,
 * through static fields that main assigns, so main must have run first in the same JVM.
 */
package quaretix;

import com.dalet.dtk.runtime.LocalHostAddressHelper;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.NoSuchInstallationOnHostException;
import service.serviceapi.commons.DaletDirectoryStructure;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotGetClientPluginsFromRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyLicenseKeyException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifytClientPluginsInRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadMachineKeyException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.DSNDoesNotExistException;
import service.serviceapi.daletconfigurationsservice.MissingKeyInDSNException;
import service.serviceapi.notifications.activateinstallation.ActivateDaletInstallationErrorNotification;
import service.serviceapi.notifications.activateinstallation.DaletInstallationActivatedNotification;
import service.serviceapi.notifications.activateinstallation.SwitchDaletInstallationErrorNotification;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationErrorNotification;
import service.serviceapi.notifications.addinsallation.DaletInstallationAddedNotification;
import service.serviceapi.notifications.deactivateinstallation.DaletInstallationDeactivatedNotification;
import service.serviceapi.notifications.deactivateinstallation.DeactivateDaletInstallationErrorNotification;
import service.serviceapi.notifications.deleteinstallation.DaletInstallationDeletedNotification;
import service.serviceapi.notifications.deleteinstallation.DeleteDaletInstallationErrorNotification;
import service.serviceapi.notifications.startinstallation.DaletInstallationStartedNotification;
import service.serviceapi.notifications.startinstallation.StartDaletInstallationErrorNotification;
import service.serviceapi.notifications.stopinstallation.DaletInstallationStoppedNotification;
import service.serviceapi.notifications.stopinstallation.StopDaletInstallationErrorNotification;

/**
 * Extending NotificationBroadcasterSupport gives the sendNotification calls below, which deliver
 * each notification to listeners subscribed to this MBean through the MBean server.
 */
public class DaletLinuxInstallerService extends NotificationBroadcasterSupport implements GlobalInstallerIfc {

    private static final Logger logger = LoggerFactory.getLogger(DaletLinuxInstallerService.class);
    /**
     * Used both to create the registry and to build the connector URL, so the two always agree on
     * the port.
     */
    private static final Integer PORT = 9999;
    /**
     * One repository per JVM, shared by every instance and by shutdown, so installation state
     * lives there and not in this object.
     */
    private static final DisRepository disRepositoryManager = DisRepositoryManager.getInstance();
    /**
     * These static fields stay null until main assigns them, and shutdown reads all of them.
     */
    private static MBeanServer mbs;
    private static ObjectName disName;
    private static ObjectName dismName;
    private static ObjectName dicsName;
    private static JMXConnectorServer cs;

    public static void main(String[] args) throws Exception {

        // Built from the host's publish-or-host name, so agents on different hosts write to
        // separate log files.
        String logRelativeFileName = "DaletInstallerAgent@" + LocalHostAddressHelper.getInstance().getPublishOrHostName() + ".log";

        File logFile = new File(DaletDirectoryStructure.getDaletInstallerServiceLogDirOnLocalHost(), logRelativeFileName);

        // Put into the log4j thread context before the configuration loads, so a configuration
        // that looks this key up can find the absolute log path when it starts.
        ThreadContext.put("AgentFile.name", logFile.getAbsolutePath());
        Configurator.initialize(null, "installerXmlLog4j2Config.xml");

        // The registry runs inside this JVM; the connector below binds its stub there under the
        // name "server". The call fails if the port is already taken.
        LocateRegistry.createRegistry(PORT);

        //Get the platform MBeanServer
        mbs = ManagementFactory.getPlatformMBeanServer();

        //Unique identification of MBeans
        disName = new ObjectName("com.dalet:type=DaletInstallerServiceIfc");

        //Uniquely identify the MBeans and register them with the platform MBeanServer
        DaletLinuxInstallerService dlis = new DaletLinuxInstallerService();
        // Listeners that subscribe to this ObjectName receive the notifications sent by the
        // lifecycle methods of dlis.
        mbs.registerMBean(dlis, disName);

        dismName = new ObjectName("com.dalet:type=DaletInstallerServiceManagerIfc");
        // The manager MBean is given the same instance that was just registered, not a new one.
        DaletInstallerServiceManager dism = new DaletInstallerServiceManager(dlis);
        mbs.registerMBean(dism, dismName);

        /// Register Dalet Installation Configuration Service MBean
        dicsName = new ObjectName("com.dalet:type=DaletInstallationConfigurationServiceIfc");
        DaletInstallationConfigurationService dics = new DaletInstallationConfigurationService();
        mbs.registerMBean(dics, dicsName);


        // A client reaches the agent through the JNDI name "server" in the registry on localhost
        // at PORT, so the name and port must match the registry created above.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + PORT + "/server");

        // These properties must be set before any SSL socket is made, because the default SSL
        // context that the socket factories use reads the keystore location and password when it
        // first starts. Relative file names resolve against the working directory.
        System.setProperty("java.security.policy", "policy");
        System.setProperty("javax.net.ssl.keyStore", "server.keyStore");
        System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");

        Map<String, Object> env = new HashMap<>();

        // Provide SSL-based RMI socket factories.
        SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
        // The client factory travels with the connector stub, so remote clients also open SSL
        // sockets without further setup.
        SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
        env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, csf);
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
        // clients log in with an account of this file ("<user> <password>" lines)
        env.put("jmx.remote.x.password.file", "jmxremote.password");

        // The server serves the platform MBean server given here. start binds its stub into the
        // registry and begins accepting connections, so clients can connect only after this call.
        cs = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
        cs.start();

        logger.debug("Dalet Installer Service is ready...");
    }

    /**
     * Stops the connector first, so no remote call comes in while the MBeans are unregistered. If
     * stop or an unregister throws one of the caught types, the remaining unregisters are skipped
     * and the error is only logged. The repository is shut down in either of those cases.
     */
    @Override
    public void shutdown() {
        try {
            cs.stop();

            mbs.unregisterMBean(disName);
            mbs.unregisterMBean(dismName);
            mbs.unregisterMBean(dicsName);

        } catch (InstanceNotFoundException | IOException | MBeanRegistrationException e) {
            logger.error(e.getMessage(), e);
        }
        disRepositoryManager.shutdown();
    }

    /**
     * Does no work and returns 0, so a successful call only shows that the MBean answered.
     */
    @Override
    public long ping() throws IOException { return 0; }

    @Override
    public void configureVersion(long revisionId, long configureFromRevisionId, boolean withoutJava)
            throws OperationFailedException, IllegalInstallationStateException {
    }

    @Override
    public boolean isVersionConfigured(long revisionId) throws OperationFailedException, IllegalInstallationStateException {
        return false;
    }

    @Override
    public String getClientLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException {
        return null;
    }

    @Override
    public void setClientLicense(long revisionId, String license)
            throws CouldNotCreateLicenseException,
                    CouldNotModifyLicenseKeyException {

    }

    @Override
    public String getServerLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException {
        return null;
    }

    @Override
    public void setOneCutLicense(long revisionId, String license)
            throws CouldNotCreateLicenseException,
                    CouldNotModifyLicenseKeyException {

    }

    @Override
    public void setWebServiceLicense(long revisionId, String license)
    throws CouldNotCreateLicenseException,
            CouldNotModifyLicenseKeyException {
    }

    @Override
    public String getWebServiceLicense(DaletInstallationDescriptor installationDescriptor) throws CouldNotReadLicenseException {
        return null;
    }

    @Override
    public String getOneCutLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException {
        return null;
    }

    @Override
    public Map<String, String> getMachineKeys()
            throws CouldNotReadMachineKeyException,
                    InterruptedException {
        return null;
    }

    @Override
    public void setServerLicense(long revisionId, String license)
            throws CouldNotCreateLicenseException,
                    CouldNotModifyLicenseKeyException {

    }

    @Override
    public String getDispatchLicense(DaletInstallationDescriptor daletInstallationDescriptor) throws CouldNotReadLicenseException {
        return null;
    }

    @Override
    public void setDispatchLicense(long revisionId, String license)
            throws CouldNotCreateLicenseException,
                    CouldNotModifyLicenseKeyException {

    }

    @Override
    public void createDSN(DSN dsn, boolean overwrite)
            throws MissingKeyInDSNException,
                    CouldNotCreateDSNException {

    }

    @Override
    public DSN getDSN(String name) throws DSNDoesNotExistException {
        return null;
    }

    @Override
    public ModulesDeployment getModulesDeployment(long revisionId)
            throws CouldNotParseDaletSoftwareXmlException,
                    CouldNotGetClientPluginsFromRegistryException {
        return null;
    }

    @Override
    public void setModulesDeployment(long revisionId, ModulesDeployment modulesDeployment)
            throws CouldNotModifyDaletSoftwareXmlException,
                    CouldNotModifytClientPluginsInRegistryException {

    }

    @Override
    public void setDashboard(long revisionId, boolean enabled, String host, String port) {

    }

    @Override
    public Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException {
        return null;
    }

    /**
     * Never reports failure to the caller; the result goes out as a notification. A null
     * descriptor gives an error with id -1. In the catch, descriptor is non-null only when the
     * repository call returned and sending the added notification then threw; in that case the
     * error carries that installation's id.
     */
    @Override
    public void addDaletInstallation(String daletVersionSetupPath, boolean withoutJava, String user, String password) throws IOException, OperationFailedException {
        DaletInstallationDescriptor descriptor = null;
        try {
            descriptor = disRepositoryManager.addDaletInstallation(daletVersionSetupPath);
            if (descriptor != null) {
                sendNotification(new DaletInstallationAddedNotification(descriptor));
            } else {
                sendNotification(new AddDaletInstallationErrorNotification(-1, new Exception("Add Dalet Installation problem!")));
            }
        } catch (Exception e) {
            sendNotification(new AddDaletInstallationErrorNotification(descriptor == null ? -1 : descriptor.getSelf(), e));
        }
    }

    /**
     * Same outcome handling as addDaletInstallation, except that configureFrom is also passed to
     * the repository.
     */
    @Override
    public void addDaletInstallationAndConfigure(String daletVersionSetupPath, long configureFrom, boolean withoutJava, String user, String password)
            throws IOException, OperationFailedException, InterruptedException {
        DaletInstallationDescriptor descriptor = null;
        try {
            descriptor = disRepositoryManager.addDaletInstallationAndConfigure(daletVersionSetupPath, configureFrom);
            if (descriptor != null) {
                sendNotification(new DaletInstallationAddedNotification(descriptor));
            } else {
                sendNotification(new AddDaletInstallationErrorNotification(-1, new Exception("Add Dalet Installation problem!")));
            }
        } catch (Exception e) {
            sendNotification(new AddDaletInstallationErrorNotification(descriptor == null ? -1 : descriptor.getSelf(), e));
        }
    }

    /**
     * The declared exceptions are never thrown from here: any repository failure is wrapped, sent
     * with the requested revisionId, and the return stops the deleted notification from being sent
     * as well.
     */
    @Override
    public void deleteDaletInstallation(long revisionId) throws OperationFailedException, IOException {

        DaletInstallationDescriptor descriptor;

        try {
            descriptor = disRepositoryManager.deleteDaletInstallation(revisionId);
        } catch (Exception e) {
            sendNotification(new DeleteDaletInstallationErrorNotification(revisionId,
                    new OperationFailedException(e)));
            return;
        }

        // Sends whatever descriptor the repository returned for the deleted revision.
        sendNotification(new DaletInstallationDeletedNotification(descriptor));
    }

    /**
     * Has three outcomes: a descriptor is logged and sent as activated; an exception sends an
     * error and returns; a null result falls through to the check after the try.
     */
    @Override
    public void activateDaletInstallation(long revisionId,
                                          String daletServiceUser,
                                          String daletServicePassword)
            throws OperationFailedException, IOException {

        DaletInstallationDescriptor descriptor = null;
        try {
            descriptor = disRepositoryManager.activateDaletInstallation(revisionId, daletServiceUser, daletServicePassword);
            if (descriptor != null) {
                logger.debug(String.format("New Dalet Installation [%s_%s] was activated!", descriptor.getDaletVersion(), descriptor.getSelf()));
                sendNotification(new DaletInstallationActivatedNotification(descriptor));
            }
        } catch (Exception e) {
            sendNotification(new ActivateDaletInstallationErrorNotification(revisionId, new OperationFailedException(e)));
            // Without this return, a failed call would leave descriptor null and the check below
            // would send a second error notification.
            return;
        }

        if (descriptor == null) {
            sendNotification(new ActivateDaletInstallationErrorNotification(revisionId,
                    new OperationFailedException(String.format("Didn't find Descriptor for revision %s in DIS Repository", revisionId))));
        }
    }

    /**
     * When the repository reports no active installation, nothing is sent at all. A false result
     * from deactivateDaletInstallation is turned into an exception, so it follows the same error
     * path as a thrown failure.
     */
    @Override
    public void deactivateDaletInstallation() throws OperationFailedException, IOException {

        DaletInstallationDescriptor activeDaletDescriptor = null;

        try {
            activeDaletDescriptor = disRepositoryManager.getActiveDaletInstallation();

            if (activeDaletDescriptor != null) {

                boolean opFailed = !disRepositoryManager.deactivateDaletInstallation();

                if (opFailed) {
                    throw new OperationFailedException("No active Dalet Installation or operation was failed!");
                }

                logger.debug(String.format("Dalet Installation [%s_%s] was deactivated!", activeDaletDescriptor.getDaletVersion(), activeDaletDescriptor.getSelf()));
                sendNotification(new DaletInstallationDeactivatedNotification(activeDaletDescriptor));
            }
        } catch (Exception e) {
            // The error id is 0 when no active descriptor was read, whereas the add methods use -1
            // for an unknown id.
            sendNotification(new DeactivateDaletInstallationErrorNotification(activeDaletDescriptor == null ? 0 : activeDaletDescriptor.getSelf(), e));
        }
    }

    @Override
    public void switchActiveDaletInstallation(long toRevisionId, String daletServiceUser, String daletServicePassword, boolean deleteCurrentLogs)
            throws OperationFailedException, IOException {

        DaletInstallationDescriptor toRevisionDescriptor;
        // Read before the switch, so this is the installation that was active beforehand; its
        // state is checked only after the switch has returned.
        DaletInstallationDescriptor fromRevisionDescriptor = disRepositoryManager.getActiveDaletInstallation();

        try {
            toRevisionDescriptor = disRepositoryManager.switchActiveDaletInstallation(toRevisionId, daletServiceUser, daletServicePassword);
        } catch (Exception e) {
            // Unlike the other lifecycle methods, a failed switch sends no notification and is
            // thrown to the caller.
            throw new OperationFailedException(e);
        }

        if (fromRevisionDescriptor != null && fromRevisionDescriptor.getState() == DaletInstallationState.INSTALLED) {
            sendNotification(new DaletInstallationDeactivatedNotification(fromRevisionDescriptor));
            logger.debug(String.format("Dalet Installation [%s_%s] version was deactivated",
                    fromRevisionDescriptor.getDaletVersion(),
                    fromRevisionDescriptor.getSelf()));
        } else {
            // Never used as sent: the else branch runs only when the previous descriptor is null
            // or its state is not INSTALLED, and each case overwrites the message.
            String errorMesg = "Problem with version Descriptor : unknown problem!";

            if (fromRevisionDescriptor == null) {
                errorMesg = "Couldn't find previous revision Descriptor in Repository!";
            } else if (fromRevisionDescriptor.getState() != DaletInstallationState.INSTALLED) {
                errorMesg = String.format("Revision [%s_%s] Descriptor state is wrong!",
                        fromRevisionDescriptor.getDaletVersion(), fromRevisionDescriptor.getSelf());
            }

            // The previous id is -1 when nothing was active, and the target revision is sent with
            // it.
            sendNotification(new SwitchDaletInstallationErrorNotification((fromRevisionDescriptor == null ? -1 : fromRevisionDescriptor.getSelf()),
                    toRevisionId,
                    new IllegalInstallationStateException(errorMesg)));
        }

        // Runs separately from the check above, so one call can send both a switch error and an
        // activated notification; for example, when nothing was active before and the target ends
        // up ACTIVE.
        if (toRevisionDescriptor != null && toRevisionDescriptor.getState() == DaletInstallationState.ACTIVE) {
            sendNotification(new DaletInstallationActivatedNotification(toRevisionDescriptor));
            logger.debug(String.format("Dalet Installation was switched on [%s_%s] version", toRevisionDescriptor.getDaletVersion(), toRevisionDescriptor.getSelf()));
        }
    }

    /**
     * The id in the error notification depends on where the failure happens: -1 if the repository
     * throws, 0 if it returns null, and the descriptor's own id if it returns one whose state is
     * not RUNNING.
     */
    @Override
    public void startDaletInstallation() throws InterruptedException, IOException, OperationFailedException {

        long daletInstallationId = -1;

        try {
            DaletInstallationDescriptor descriptor = disRepositoryManager.startDaletInstallation();

            if (descriptor == null || descriptor.getState() != DaletInstallationState.RUNNING) {
                daletInstallationId = descriptor != null ? descriptor.getSelf() : 0;

                throw new OperationFailedException("Couldn't find Descriptor in Repository or its Configuration State is wrong!");
            }

            sendNotification(new DaletInstallationStartedNotification(descriptor));
            logger.debug(String.format("Dalet Service version [%s_%s] was started", descriptor.getDaletVersion(), descriptor.getSelf()));

        } catch (Exception e) {
            sendNotification(new StartDaletInstallationErrorNotification(daletInstallationId, e));
            logger.debug("Dalet Service start ERROR: "+e.getMessage());
        }
    }

    /**
     * Success requires the returned descriptor to be in state ACTIVE, whatever the exception
     * message says. Failures are sent as a notification, not thrown.
     */
    @Override
    public void stopDaletInstallation() throws InterruptedException, IllegalInstallationStateException, IOException {

        try {
            DaletInstallationDescriptor descriptor = disRepositoryManager.stopDaletInstallation();

            if (descriptor == null || descriptor.getState() != DaletInstallationState.ACTIVE) {
                throw new OperationFailedException("Couldn't find Descriptor of active revision in Repository " +
                        "or state of Descriptor is not [RUNNING]!");
            }

            sendNotification(new DaletInstallationStoppedNotification(descriptor));
            logger.debug(String.format("Dalet Service version [%s_%s] was stopped", descriptor.getDaletVersion(), descriptor.getSelf()));

        } catch (Exception e) {
            // Asks the repository again for the error id: the active installation's id if it
            // reports one, otherwise 0.
            sendNotification(new StopDaletInstallationErrorNotification(disRepositoryManager.hasActiveDaletInstallation() ? disRepositoryManager.getActiveDaletInstallation().getSelf() : 0, e));
        }
    }

    /**
     * This method and those below pass queries straight to the repository; they send no
     * notifications, and repository exceptions reach the caller unchanged.
     */
    @Override
    public List<DaletInstallationDescriptor> getInstalledVersions() throws IOException, InterruptedException {
        return disRepositoryManager.getInstalledVersions();
    }

    @Override
    public DaletInstallationDescriptor getDaletInstallation(long revisionId)
            throws NoSuchInstallationOnHostException,
                IOException, InterruptedException {

        return disRepositoryManager.getDaletInstallation(revisionId);
    }

    @Override
    public boolean hasDaletInstallation(long revisionId, String version) throws IOException, InterruptedException {
        return disRepositoryManager.hasDaletInstallation(revisionId, version);
    }

    @Override
    public boolean hasActiveDaletInstallation() {
        return disRepositoryManager.hasActiveDaletInstallation();
    }

    @Override
    public DaletInstallationDescriptor getActiveDaletInstallation()
            throws IllegalInstallationStateException, IOException, InterruptedException {

        return disRepositoryManager.getActiveDaletInstallation();
    }

    @Override
    public String getDaletInstallerVersion() throws IOException {
        return disRepositoryManager.getDaletInstallerVersion();
    }
}
