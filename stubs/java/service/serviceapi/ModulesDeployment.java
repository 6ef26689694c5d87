// Stands in for the maker's API: the modules deployed with an installation (not offered on Linux).
package service.serviceapi;

public class ModulesDeployment {
    private String[] modules = new String[0];

    public String[] getModules() {
        return modules;
    }

    public void setModules(String[] modules) {
        this.modules = modules;
    }
}
