// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.stopinstallation;

import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class StopDaletInstallationErrorNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.stop.error";

    public StopDaletInstallationErrorNotification(long revisionId, Exception error) {
        super(TYPE, error, revisionId);
    }
}
