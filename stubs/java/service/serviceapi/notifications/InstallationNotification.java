// Stands in for the maker's API: what the notifications of the installer services have in common.
package service.serviceapi.notifications;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

import service.serviceapi.DaletInstallationDescriptor;

@SuppressWarnings("serial")
public class InstallationNotification extends Notification {
    private static final AtomicLong sequenceNumber = new AtomicLong();

    /** A success: the source is the revision, the user data the installation's descriptor. */
    protected InstallationNotification(String type, DaletInstallationDescriptor descriptor) {
        super(type, descriptor.getSelf(), sequenceNumber.incrementAndGet(),
                String.format("Dalet Installation [%s_%s] is %s", descriptor.getDaletVersion(), descriptor.getSelf(), descriptor.getState()));
        setUserData(descriptor);
    }

    /** A failure: the source is the (first) revision, the user data the exception. */
    protected InstallationNotification(String type, Exception error, long... revisionIds) {
        super(type, revisionIds[0], sequenceNumber.incrementAndGet(),
                String.format("Revision %s: %s", Arrays.toString(revisionIds), error.getMessage()));
        setUserData(error);
    }
}
