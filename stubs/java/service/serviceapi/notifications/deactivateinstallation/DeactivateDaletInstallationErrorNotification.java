// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.deactivateinstallation;

import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class DeactivateDaletInstallationErrorNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.deactivate.error";

    public DeactivateDaletInstallationErrorNotification(long revisionId, Exception error) {
        super(TYPE, error, revisionId);
    }
}
