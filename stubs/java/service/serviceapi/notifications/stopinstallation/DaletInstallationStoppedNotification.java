// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.stopinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class DaletInstallationStoppedNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.stopped";

    public DaletInstallationStoppedNotification(DaletInstallationDescriptor descriptor) {
        super(TYPE, descriptor);
    }
}
