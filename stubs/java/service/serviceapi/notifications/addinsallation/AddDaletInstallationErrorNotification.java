// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.addinsallation;

import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class AddDaletInstallationErrorNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.add.error";

    public AddDaletInstallationErrorNotification(long revisionId, Exception error) {
        super(TYPE, error, revisionId);
    }
}
