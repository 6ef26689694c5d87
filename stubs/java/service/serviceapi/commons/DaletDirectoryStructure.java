// Stands in for the maker's API: the folders of the installer agent on this host.
package service.serviceapi.commons;

import java.io.File;

public class DaletDirectoryStructure {

    private DaletDirectoryStructure() {
    }

    /** The logs folder of the agent's working directory. */
    public static String getDaletInstallerServiceLogDirOnLocalHost() {
        return new File("logs").getAbsolutePath();
    }
}
