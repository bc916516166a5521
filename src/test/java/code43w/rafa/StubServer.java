package code43w.rafa;

import java.io.File;
import java.net.Socket;

/**
 * Runs the web API's server from stubs/ in its own process, on the port of the app's api_url.
 */
public class StubServer {

    private static Process process = null;

    public static void start() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/ApiServer.java", "8080").inheritIO().start();
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("localhost", 8080)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stubs/ApiServer.java did not start");
    }

    public static void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
