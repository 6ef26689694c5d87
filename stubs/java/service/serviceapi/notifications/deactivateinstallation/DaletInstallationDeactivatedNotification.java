// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.deactivateinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class DaletInstallationDeactivatedNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.deactivated";

    public DaletInstallationDeactivatedNotification(DaletInstallationDescriptor descriptor) {
        super(TYPE, descriptor);
    }
}
