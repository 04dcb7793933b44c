/*
 * Starts the score stub with port argument 0 and reads back the port it prints, routes the JVM's
 * HTTP proxy through it, and submits one score with HttpFetcher. It then polls the stub's get.php
 * directly, up to 50 times at 100 ms apart, until the score is listed. The finally block restores
 * the proxy settings and stops the stub whether or not the check passes.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.util.Scanner;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

// Sends a score with HttpFetcher to stubs/scoreserver.py, which the JVM's HTTP proxy
// setting puts in place of the fixed host in BASE_URL, and reads it back from get.php.
public class HttpFetcherTest {

    @Test
    public void scoreReachesStandIn() throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/scoreserver.py", "0").start();
        try {
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // The port is whatever follows the last colon in the stub's first output line.
            String port = line.substring(line.lastIndexOf(':') + 1);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);

            if (DeviceFactory.getDevice() == null) {
                DeviceFactory.setDevice(new J2SEDevice()); // lets a Canvas be built outside the emulator
            }
            HttpFetcher fetcher = new HttpFetcher(new Game2());
            String add = fetcher.buildAddUrl(0, 1200, "1200", "AB C", "2026-01-01");
            // The listing must echo back the value after "&d=" in the add URL.
            String d = add.substring(add.indexOf("&d=") + 3);
            fetcher.openConnection(add);

            String listed = "";
            for (int i = 0; i < 50 && listed.indexOf(" 90 " + d) < 0; i++) {
                Thread.sleep(100);
                URL get = new URL("http://127.0.0.1:" + port + "/online/" + fetcher.buildGetUrl(0, 5));
                // NO_PROXY sends this read straight to the stub's own port, bypassing the proxy
                // properties set above.
                try (InputStream in = get.openConnection(Proxy.NO_PROXY).getInputStream()) {
                    listed = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                } catch (java.util.NoSuchElementException empty) {
                    listed = "";
                }
            }
            assertTrue("get.php lists: " + listed, listed.startsWith("1 90 " + d + "\n"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            // Waiting after destroy makes sure the stub has exited before the test returns.
            server.destroy();
            server.waitFor();
        }
    }
}
