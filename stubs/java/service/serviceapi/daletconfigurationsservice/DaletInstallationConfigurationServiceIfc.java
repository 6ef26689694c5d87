// Stands in for the maker's API: the configuration MBean, com.dalet:type=DaletInstallationConfigurationServiceIfc.
package service.serviceapi.daletconfigurationsservice;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.Map;

import javax.management.MXBean;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.ModulesDeployment;

@MXBean
public interface DaletInstallationConfigurationServiceIfc {

    void configureVersion(long revisionId, long configureFromRevisionId, boolean selectedForConfiguration)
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

    void setDashboard(long revisionId, boolean isDedicatedServer, String serviceName, String serviceNameWithSuffix);

    Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException;

    void setDaletInstallerService(GlobalInstallerIfc daletInstallerService);
}
