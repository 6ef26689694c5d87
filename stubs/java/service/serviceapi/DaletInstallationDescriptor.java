// Stands in for the maker's API: a Dalet installation of the agent's repository.
package service.serviceapi;

import java.beans.ConstructorProperties;
import java.io.Serializable;

public class DaletInstallationDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long self;
    private final String daletVersion;
    private DaletInstallationState state;
    private final InstallationConfigurationState configurationState;
    private final String language;
    private final boolean x64;

    @ConstructorProperties({"self", "daletVersion", "state", "configurationState", "language", "x64"})
    public DaletInstallationDescriptor(long self, String daletVersion, DaletInstallationState state,
                                       InstallationConfigurationState configurationState, String language, boolean x64) {
        this.self = self;
        this.daletVersion = daletVersion;
        this.state = state;
        this.configurationState = configurationState;
        this.language = language;
        this.x64 = x64;
    }

    /** The revision of the installation. */
    public long getSelf() {
        return self;
    }

    public String getDaletVersion() {
        return daletVersion;
    }

    public DaletInstallationState getState() {
        return state;
    }

    public void setState(DaletInstallationState state) {
        this.state = state;
    }

    public InstallationConfigurationState getConfigurationState() {
        return configurationState;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isX64() {
        return x64;
    }
}
