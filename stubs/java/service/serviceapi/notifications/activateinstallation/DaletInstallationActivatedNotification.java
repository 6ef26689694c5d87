// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class DaletInstallationActivatedNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.activated";

    public DaletInstallationActivatedNotification(DaletInstallationDescriptor descriptor) {
        super(TYPE, descriptor);
    }
}
