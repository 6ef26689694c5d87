// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.startinstallation;

import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class StartDaletInstallationErrorNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.start.error";

    public StartDaletInstallationErrorNotification(long revisionId, Exception error) {
        super(TYPE, error, revisionId);
    }
}
