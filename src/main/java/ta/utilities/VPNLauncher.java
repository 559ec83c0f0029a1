package ta.utilities;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VPNLauncher class to launch VPN service
 */
public class VPNLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger(VPNLauncher.class);

    private static String pulseVPN = "";

    /**
     * Open Pulse Secure with attempts
     *
     * @param retries number of attempts to open the PulseSecure
     * @return TRUE: was opened sucessful or FALSE: not opened
     */
    public static boolean openPulseSecure(int retries, String pulseVPN, String pulseUrl, String pulseUser, String pulsePwd, String pulseDomain) {

        // A retries value of zero or less makes no attempt and returns false.
        for (int i = 0; i < retries; i++) {
            if (openPulseSecure(pulseVPN, pulseUrl, pulseUser, pulsePwd, pulseDomain)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Open Pulse Secure with one attempt
     *
     * @return TRUE: was opened sucessful or FALSE: not opened
     */
    public static boolean openPulseSecure(String pulseVPN, String pulseUrl, String pulseUser, String pulsePwd, String pulseDomain) {

        // This path is remembered for closePulseSecure, which runs the same executable with -stop,
        // so the last opened path wins.
        VPNLauncher.pulseVPN = pulseVPN;
        StringBuilder command = new StringBuilder();

        // This string only feeds the log line; the command actually runs from the argument list
        // passed to CommandExecutor.
        command.append("cmd /c \"" + pulseVPN + "\"");
        command.append(" -url " + pulseUrl);
        command.append(" -u " + pulseUser);
        command.append(" -p " + pulsePwd);
        command.append(" -r " + pulseDomain);

        int code;
        // the password is masked in the log
        LOGGER.info("Before execute: {}", command.toString().replace(" -p " + pulsePwd, " -p ****"));
        if ((code = new CommandExecutor().executeCommand("cmd /c", Arrays.asList(pulseVPN, "-url", pulseUrl, "-u", pulseUser,
                "-p", pulsePwd, "-r", pulseDomain)).getCode()) != 0) {
            LOGGER.error("Failure code = {}", code);
        }
        // Exit code 0 is the only success.
        return code == 0;
    }

    /**
     * Close Pulse Secure
     *
     * @return TRUE: was closed sucessful or FALSE: not closed yet
     */
    public static boolean closePulseSecure() {

        StringBuilder command = new StringBuilder();
        command.append("cmd /c \"" + VPNLauncher.pulseVPN + "\"");
        command.append(" -stop ");

        //command ex: cmd /c "C:\\Program Files (x86)\\Pulse Secure\\Host Checker\\dsPulseNC.exe" -stop

        int code;
        // This uses the path from the last openPulseSecure call.
        if ((code = new CommandExecutor().executeCommand("cmd /c", Arrays.asList(VPNLauncher.pulseVPN, "-stop")).getCode()) != 0)
            LOGGER.error("Failure code = {}", code);
        return code == 0;
    }

}
