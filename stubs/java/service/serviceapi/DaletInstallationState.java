// Stands in for the maker's API: the states of a Dalet installation.
package service.serviceapi;

public enum DaletInstallationState {
    INSTALLED, ACTIVE, RUNNING, NOT_ON_HOST
}
