// Stands in for the maker's API: no such installation on this host.
package service.serviceapi;

@SuppressWarnings("serial")
public class NoSuchInstallationOnHostException extends Exception {
}
