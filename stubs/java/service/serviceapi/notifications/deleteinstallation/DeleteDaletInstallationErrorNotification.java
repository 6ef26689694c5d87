// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.deleteinstallation;

import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class DeleteDaletInstallationErrorNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.delete.error";

    public DeleteDaletInstallationErrorNotification(long revisionId, Exception error) {
        super(TYPE, error, revisionId);
    }
}
