// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class SwitchDaletInstallationErrorNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.switch.error";

    public SwitchDaletInstallationErrorNotification(long fromRevisionId, long toRevisionId, Exception error) {
        super(TYPE, error, fromRevisionId, toRevisionId);
    }
}
