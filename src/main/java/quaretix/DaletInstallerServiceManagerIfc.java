/*
 * MXBean contract with one remote operation, shutdown, which stops the agent.
 */
package quaretix;

import javax.management.MXBean;

@MXBean
public interface DaletInstallerServiceManagerIfc {

    void shutdown();
}
