package quaretix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.GlobalInstallerIfc;

/** The manager MBean: shuts the agent down through the installer service it was handed. */
class DaletInstallerServiceManager implements DaletInstallerServiceManagerIfc {

    private static final Logger logger = LoggerFactory.getLogger(DaletInstallerServiceManager.class);
    private final GlobalInstallerIfc daletInstallerService;

    DaletInstallerServiceManager(GlobalInstallerIfc daletInstallerService) {
        this.daletInstallerService = daletInstallerService;
    }

    @Override
    public void shutdown() {
        logger.debug("Dalet Installer Service is shutting down...");
        daletInstallerService.shutdown();
    }
}
