/*
 * Implements the installation configuration service by passing version configuration and
 * license-key reads to a shared repository, and reports configuration outcomes as JMX
 * notifications. configureVersion is the only method that broadcasts: it asks the repository to
 * configure one version from another, then sends either a done or an error notification to
 * listeners registered through NotificationBroadcasterSupport. The license getters each return one
 * key read from the same repository instance. The other methods log a line, or do nothing, and
 * return fixed values without consulting the repository.
 */
package quaretix;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.NotificationBroadcasterSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.CouldNotGetClientPluginsFromRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyLicenseKeyException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifytClientPluginsInRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadMachineKeyException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.DSNDoesNotExistException;
import service.serviceapi.daletconfigurationsservice.DaletInstallationConfigurationServiceIfc;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationDoneNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationErrorNotification;

class DaletInstallationConfigurationService extends NotificationBroadcasterSupport implements DaletInstallationConfigurationServiceIfc{

	private static final Logger logger = LoggerFactory.getLogger(DaletInstallationConfigurationService.class);
	/**
	 * One repository instance, obtained from getInstance when the class loads, is shared by every
	 * instance of this service.
	 */
	private static final DisRepository disRepositoryManager = DisRepositoryManager.getInstance();
	


	@Override
	public void configureVersion(long versionToConfigureID, long versionToGetConfigurationFromID,
			boolean selectedForConfiguration) throws IllegalInstallationStateException {

		// Exceptions thrown inside this try never reach the caller. A repository exception, or the
		// OperationFailedException raised for a null result, is caught below and turned into an
		// error notification carrying versionToConfigureID.
		try {
			DaletInstallationDescriptor versionToConfigareDescriptor = disRepositoryManager.configureVersion(versionToConfigureID, versionToGetConfigurationFromID, selectedForConfiguration);
			// A null descriptor from the repository counts as failure. The else branch throws so
			// that this case takes the same error-notification path as a repository exception.
			if (versionToConfigareDescriptor != null) {
				// This send is inside the try, so if it throws, the catch also sends an error
				// notification for the same version.
				sendNotification(new ConfigureInstallationDoneNotification(versionToConfigareDescriptor));
			}
			else {
				logger.debug(String.format("Couldn't configure revision [%s]: not appropriate states for source or target revisions!",versionToConfigureID));
				throw new OperationFailedException(String.format("Couldn't configure revision [%s]: not appropriate states for source or target revisions!",versionToConfigureID));
			}
		} catch (Exception e) {
			sendNotification(new ConfigureInstallationErrorNotification(versionToConfigureID, e));
		}
	}

	@Override
	public boolean isVersionConfigured(long versionID) throws IllegalInstallationStateException {
		logger.debug("DaletInstallationConfigurationService::isVersionConfigured(...)");

		
		// Returns true for any versionID, including unknown ones, because the repository is not
		// consulted.
		return true;
	}

	@Override
	public String getClientLicense(DaletInstallationDescriptor Installation) throws CouldNotReadLicenseException {
		logger.debug("DaletInstallationConfigurationService::getClientLicense(...)");

		// The descriptor argument is not used, so every installation passed in gets the same key
		// from the shared repository. The same holds for the other license getters below.
		return disRepositoryManager.getClientLicenseKey();
	}

	@Override
	public void setClientLicense(long version, String license) throws CouldNotModifyLicenseKeyException {
		logger.debug("DaletInstallationConfigurationService::setClientLicense(...)");
	}

	@Override
	public String getServerLicense(DaletInstallationDescriptor Installation) throws CouldNotReadLicenseException {
		logger.debug("DaletInstallationConfigurationService::getServerLicense(...)");

		return disRepositoryManager.getServerLicenseKey();
	}

	@Override
	public void setOneCutLicense(long version, String license) throws CouldNotModifyLicenseKeyException {
		logger.debug("DaletInstallationConfigurationService::setOneCutLicense(...)");
	}

	@Override
	public String getOneCutLicense(DaletInstallationDescriptor Installation) throws CouldNotReadLicenseException {
		logger.debug("DaletInstallationConfigurationService::getOneCutLicense(...)");

		return disRepositoryManager.getOneCutLicenseKey();
	}

	@Override
	public String getWebServiceLicense(DaletInstallationDescriptor installation) throws CouldNotReadLicenseException {
		logger.debug("DaletInstallationConfigurationService::getOneCutLicense(...)");

		return disRepositoryManager.getWebServiceLicenseKey();
	}

	@Override
	public Map<String, String> getMachineKeys() throws CouldNotReadMachineKeyException, InterruptedException {

		// A new mutable map is built on each call, so callers may change it without affecting
		// later calls.
		Map<String, String> res = new HashMap<String, String>();

		// Both version-string keys map to null, so callers reading a value must handle null.
		res.put("3.5", null);
		res.put("1.4", null);

		return res;
	}

	@Override
	public void setServerLicense(long version, String license) throws CouldNotModifyLicenseKeyException {
		logger.debug("DaletInstallationConfigurationService::setServerLicense(...)");
	}

	@Override
	public String getDispatchLicense(DaletInstallationDescriptor Installation) throws CouldNotReadLicenseException {
		logger.debug("String DaletInstallationConfigurationService::getDispatchLicense(...)");

		return disRepositoryManager.getDispatcherLicenseKey();

	}

	@Override
	public void setDispatchLicense(long version, String license) throws CouldNotModifyLicenseKeyException {
		logger.debug("void DaletInstallationConfigurationService::getDispatchLicense(...)");
	}

	@Override
	public void setWebServiceLicense(long version, String license) throws CouldNotModifyLicenseKeyException {
		logger.debug("DaletInstallationConfigurationService::setWebServiceLicense(...)");
	}
	
	@Override
	public void createDSN(DSN dsnObject, boolean overwrite) throws CouldNotCreateDSNException {
		logger.info("Method DaletInstallationConfigurationService.createDSN(...) does not implemented on Linux platform.");
	}

	/**
	 * For any dsnName, including one that does not exist, this returns a new DSN rather than
	 * throwing DSNDoesNotExistException.
	 */
	@Override
	public DSN getDSN(String dsnName) throws DSNDoesNotExistException {
		logger.info("Method DaletInstallationConfigurationService.getDSN(...) does not implemented on Linux platform.");
		return new DSN();
	}

	@Override
	public ModulesDeployment getModulesDeployment(long version) throws CouldNotGetClientPluginsFromRegistryException {
		logger.debug("DaletInstallationConfigurationService::getModulesDeployment(...)");

		// Always returns null for any version, so callers must check for null before using the
		// result.
		return null;
	}

	@Override
	public void setModulesDeployment(long version, ModulesDeployment modDeployment)
			throws CouldNotModifytClientPluginsInRegistryException {
		logger.debug("DaletInstallationConfigurationService::setModulesDeployment(...)");

	}


	@Override
	public void setDashboard(long revision, boolean isDedicatedServer, String serviceName, String serviceNameWithSuffix) {
		logger.debug("DaletInstallationConfigurationService::setDashboard(...)");
	}

	@Override
	public Map<String, Integer> getDaletPlusClientPlugins(long revisionID) throws IOException {
		logger.debug("DaletInstallationConfigurationService::getDaletPlusClientPlugins(...)");
		// Returns null instead of a map for any revisionID, so callers must check for null before
		// iterating.
		return null;
	}

	/**
	 * The passed installer service is not stored, so later calls behave the same whatever is
	 * passed here.
	 */
	@Override
	public void setDaletInstallerService(GlobalInstallerIfc daletInstallerService) {
		
	}

}
