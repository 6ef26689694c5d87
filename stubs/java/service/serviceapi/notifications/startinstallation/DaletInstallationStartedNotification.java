// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.startinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class DaletInstallationStartedNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.started";

    public DaletInstallationStartedNotification(DaletInstallationDescriptor descriptor) {
        super(TYPE, descriptor);
    }
}
