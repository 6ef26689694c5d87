// Stands in for the maker's API: the installer MBean, com.dalet:type=DaletInstallerServiceIfc.
package service.serviceapi;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.management.MXBean;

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

@MXBean
public interface GlobalInstallerIfc {

    void shutdown();

    long ping() throws IOException;

    void configureVersion(long revisionId, long configureFromRevisionId, boolean withoutJava)
            throws OperationFailedException, IllegalInstallationStateException;

    boolean isVersionConfigured(long revisionId) throws OperationFailedException, IllegalInstallationStateException;

    String getClientLicense(DaletInstallationDescriptor installation) throws CouldNotReadLicenseException;

    void setClientLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    String getServerLicense(DaletInstallationDescriptor installation) throws CouldNotReadLicenseException;

    void setServerLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    String getOneCutLicense(DaletInstallationDescriptor installation) throws CouldNotReadLicenseException;

    void setOneCutLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    String getWebServiceLicense(DaletInstallationDescriptor installation) throws CouldNotReadLicenseException;

    void setWebServiceLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    String getDispatchLicense(DaletInstallationDescriptor installation) throws CouldNotReadLicenseException;

    void setDispatchLicense(long revisionId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    Map<String, String> getMachineKeys() throws CouldNotReadMachineKeyException, InterruptedException;

    void createDSN(DSN dsn, boolean overwrite) throws MissingKeyInDSNException, CouldNotCreateDSNException;

    DSN getDSN(String name) throws DSNDoesNotExistException;

    ModulesDeployment getModulesDeployment(long revisionId)
            throws CouldNotParseDaletSoftwareXmlException, CouldNotGetClientPluginsFromRegistryException;

    void setModulesDeployment(long revisionId, ModulesDeployment modulesDeployment)
            throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException;

    void setDashboard(long revisionId, boolean enabled, String host, String port);

    Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException;

    void addDaletInstallation(String daletVersionSetupPath, boolean withoutJava, String user, String password)
            throws IOException, OperationFailedException;

    void addDaletInstallationAndConfigure(String daletVersionSetupPath, long configureFrom, boolean withoutJava, String user, String password)
            throws IOException, OperationFailedException, InterruptedException;

    void deleteDaletInstallation(long revisionId) throws OperationFailedException, IOException;

    void activateDaletInstallation(long revisionId, String daletServiceUser, String daletServicePassword)
            throws OperationFailedException, IOException;

    void deactivateDaletInstallation() throws OperationFailedException, IOException;

    void switchActiveDaletInstallation(long toRevisionId, String daletServiceUser, String daletServicePassword, boolean deleteCurrentLogs)
            throws OperationFailedException, IOException;

    void startDaletInstallation() throws InterruptedException, IOException, OperationFailedException;

    void stopDaletInstallation() throws InterruptedException, IllegalInstallationStateException, IOException;

    List<DaletInstallationDescriptor> getInstalledVersions() throws IOException, InterruptedException;

    DaletInstallationDescriptor getDaletInstallation(long revisionId)
            throws NoSuchInstallationOnHostException, IOException, InterruptedException;

    boolean hasDaletInstallation(long revisionId, String version) throws IOException, InterruptedException;

    boolean hasActiveDaletInstallation();

    DaletInstallationDescriptor getActiveDaletInstallation() throws IllegalInstallationStateException, IOException, InterruptedException;

    String getDaletInstallerVersion() throws IOException;
}
