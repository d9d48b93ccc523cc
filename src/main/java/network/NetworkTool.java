package network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Reachability of the DICOM servers, checked with the system's ping command. */
public class NetworkTool {

    /** The ping's exit code (0: answered), its report (standard output) and the address pinged. */
    public static class PingResult {
        public final int exitCode;
        public final String output;
        public final String address;

        public PingResult(int exitCode, String output, String address) {
            this.exitCode = exitCode;
            this.output = output;
            this.address = address;
        }
    }

    /**
     * Sends three echo requests to address, giving up after 5 s. The output ends with the
     * "--- address ping statistics ---" summary the callers show. A ping that can't be run gives
     * exit code -1 and an empty output.
     */
    public static PingResult ping(String address) {
        try {
            Process process = new ProcessBuilder("ping", "-c", "3", "-w", "5", address)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    output.write(buffer, 0, n);
                }
            }
            return new PingResult(process.waitFor(), output.toString(), address);
        } catch (Exception e) {
            e.printStackTrace();
            return new PingResult(-1, "", address);
        }
    }
}
