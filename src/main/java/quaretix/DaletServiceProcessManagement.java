/*
 * Starts, stops and checks the ds-service systemd unit by running systemctl through bash. Start
 * and stop launch the command without waiting or reading output, so they return before the unit
 * changes state. isRunning reads the full status output and looks for a fixed marker. I/O failures
 * are logged, not thrown.
 */
package quaretix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DaletServiceProcessManagement {

    private static final Logger logger = LoggerFactory.getLogger(DaletServiceProcessManagement.class);

    private DaletServiceProcessManagement() {
    }

    static void startDaletService() {
        String[] startDaletServiceAsServiceCmd = new String[]{"bash", "-c", "systemctl start ds-service"};
        ProcessBuilder pb = new ProcessBuilder(startDaletServiceAsServiceCmd);
        try {
            pb.start();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    static void stopDaletService() {
        String[] stopDaletServiceAsServiceCmd = new String[]{"bash", "-c", "systemctl stop ds-service"};
        ProcessBuilder pb = new ProcessBuilder(stopDaletServiceAsServiceCmd);
        try {
            pb.start();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    static boolean isRunning() {
        String[] getStatusDaletServiceCmd = new String[]{"bash", "-c", "systemctl status ds-service"};
        StringBuilder processOutput = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new ProcessBuilder(getStatusDaletServiceCmd).start().getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                processOutput.append(line);
            }
            // Lines are joined without separators, so the marker must sit within one line; any
            // other state or an unknown unit gives false.
            return processOutput.toString().contains("Active: active (running)");
        } catch (Exception e) {
            logger.error(e.getMessage());
            return false;
        }
    }
}
