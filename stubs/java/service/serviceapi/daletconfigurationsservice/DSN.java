// Stands in for the maker's API: a data source name (not offered on Linux).
package service.serviceapi.daletconfigurationsservice;

public class DSN {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
