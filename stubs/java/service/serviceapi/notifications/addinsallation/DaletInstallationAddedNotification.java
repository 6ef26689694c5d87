// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.addinsallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class DaletInstallationAddedNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.added";

    public DaletInstallationAddedNotification(DaletInstallationDescriptor descriptor) {
        super(TYPE, descriptor);
    }
}
