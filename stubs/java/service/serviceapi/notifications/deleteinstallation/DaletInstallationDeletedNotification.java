// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.deleteinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class DaletInstallationDeletedNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.deleted";

    public DaletInstallationDeletedNotification(DaletInstallationDescriptor descriptor) {
        super(TYPE, descriptor);
    }
}
