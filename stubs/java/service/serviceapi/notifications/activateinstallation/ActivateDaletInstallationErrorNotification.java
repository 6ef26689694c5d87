// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class ActivateDaletInstallationErrorNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.activate.error";

    public ActivateDaletInstallationErrorNotification(long revisionId, Exception error) {
        super(TYPE, error, revisionId);
    }
}
