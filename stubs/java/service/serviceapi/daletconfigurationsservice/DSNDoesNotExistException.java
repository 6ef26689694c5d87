// Stands in for the maker's API: an error of the installation configuration service.
package service.serviceapi.daletconfigurationsservice;

@SuppressWarnings("serial")
public class DSNDoesNotExistException extends Exception {
}
