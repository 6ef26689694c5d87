// Stands in for the maker's API: a notification of the installer services.
package service.serviceapi.notifications.configureinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.InstallationNotification;

@SuppressWarnings("serial")
public class ConfigureInstallationDoneNotification extends InstallationNotification {
    public static final String TYPE = "dalet.installation.configured";

    public ConfigureInstallationDoneNotification(DaletInstallationDescriptor descriptor) {
        super(TYPE, descriptor);
    }
}
