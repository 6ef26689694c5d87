/*
 * Starts the whole agent once through DaletLinuxInstallerService.main in a freshly prepared
 * directory, and then reaches it only as a remote client would: over JMX on RMI with SSL and a
 * password. The class setup makes a self-signed RSA key pair with keytool, writes the password
 * file, and makes the client trust that same keystore. The tests are ordered with @Order because
 * the second one shuts the agent down, after which no connection can succeed.
 */
package quaretix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The agent started through main, driven over SSL as a JMX client does. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DaletInstallerAgentTest {
    private static final String[] MBEANS = {"com.dalet:type=DaletInstallationConfigurationServiceIfc",
            "com.dalet:type=DaletInstallerServiceIfc", "com.dalet:type=DaletInstallerServiceManagerIfc"};

    @BeforeAll
    static void startAgent() throws Exception {
        AgentDirectory.prepare();
        AgentDirectory.run(Paths.get("."), "keytool", "-genkeypair", "-alias", "dalet-agent", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", "server.keyStore", "-storepass", "KEYSTORE_PASSWORD");
        Files.writeString(Paths.get("jmxremote.password"), "tester secret\n");
        // RMI objects exported from here advertise this host name, the one the certificate names.
        System.setProperty("java.rmi.server.hostname", "localhost");
        System.setProperty("javax.net.ssl.trustStore", "server.keyStore");
        System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");
        // main has to return once the agent is up, because the tests run after it in this same
        // JVM.
        DaletLinuxInstallerService.main(new String[0]);
    }

    /**
     * The credentials go as a String array of user and password, the form JMX's standard password
     * check expects.
     */
    private static JMXConnector connect(String... credentials) throws IOException {
        return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:9999/server"),
                Map.of(JMXConnector.CREDENTIALS, credentials));
    }

    @Test
    @Order(1)
    void startsWithItsLogAndRepositoryAndAnswersOverSsl() throws Exception {
        // The log file name is built from this host's name. The agent must have written its ready
        // line by the time main returned.
        String log = Files.readString(Paths.get("logs", "DaletInstallerAgent@" + InetAddress.getLocalHost().getHostName() + ".log"));
        assertTrue(log.contains("Dalet Installer Service is ready..."), log);
        assertTrue(Files.exists(AgentDirectory.REPOSITORY.resolve("repository.bin")));

        assertThrows(SecurityException.class, () -> connect("tester", "guess"));
        try (JMXConnector connector = connect("tester", "secret")) {
            MBeanServerConnection agent = connector.getMBeanServerConnection();
            // queryNames returns its names in no set order. Sorting them and comparing with
            // MBEANS, which is written in sorted order, checks that exactly these three are
            // registered under com.dalet.
            assertArrayEquals(MBEANS, agent.queryNames(new ObjectName("com.dalet:*"), null).stream().map(ObjectName::toString).sorted().toArray());
            ObjectName installer = new ObjectName(MBEANS[1]);
            // The repository is empty after prepare. An MXBean sends a List as an array, hence the
            // cast to Object[].
            assertEquals(0, ((Object[]) agent.getAttribute(installer, "InstalledVersions")).length);
            assertEquals("", agent.getAttribute(installer, "DaletInstallerVersion"));
            assertEquals(0L, agent.invoke(installer, "ping", new Object[0], new String[0]));
        }
    }

    @Test
    @Order(2)
    void shutdownThroughTheManagerRefusesNewConnections() throws Exception {
        try (JMXConnector connector = connect("tester", "secret")) {
            // The connection may close beneath this very call, so an IOException from it is
            // expected and ignored.
            connector.getMBeanServerConnection().invoke(new ObjectName(MBEANS[2]), "shutdown", new Object[0], new String[0]);
        } catch (IOException closedByTheShutdown) {
            // the connector that carried the call is stopped with the agent
        }
        // Once the agent has shut down, even correct credentials must fail to connect.
        assertThrows(IOException.class, () -> connect("tester", "secret"));
    }
}
