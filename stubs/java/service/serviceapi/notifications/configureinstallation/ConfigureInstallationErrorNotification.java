// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.configureinstallation;

import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class ConfigureInstallationErrorNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.configure.error";

    public ConfigureInstallationErrorNotification(long revisionId, Exception error) {
        super(TYPE, error, revisionId);
    }
}
